/*
 * Lets the user pick a chart country from a single-choice list. It builds a fresh country list,
 * marks the entry matching the given nation and scrolls to it. Each tap moves the isSelected mark
 * to the tapped row and hands the list back to the adapter. Callers read the choice through
 * getSelectedCountry.
 */
package com.cytefen.freemusic.main;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.CountryList;
import com.cytefen.freemusic.MainActivity;

import java.util.Vector;

import unnamed.Nation;
import unnamed.NationAdapter;

public class NationListView extends FrameLayout implements AdapterView.OnItemClickListener{
	NationAdapter _adapter;
	private Nation _countryInfo;
	private Vector<Nation> _countryInfos = null;

	public NationListView(Context context, Nation countryInfo) {
		super(context);
		_countryInfo = countryInfo;
		ListView listView = new ListView(MainActivity.getInstance());
		_countryInfos = CountryList.getCountryList();
		int pos = 0;
		for (int i = 0; i < _countryInfos.size(); i++){
			// The initial match ignores case. If no nation matches, pos stays 0 and the list
			// scrolls to the top.
			_countryInfos.elementAt(i).isSelected = _countryInfos.elementAt(i).nationCode.toLowerCase().equals(_countryInfo.nationCode.toLowerCase());
			if (_countryInfos.elementAt(i).isSelected){
				pos = i;
			}
		}
		_adapter = new NationAdapter(_countryInfos);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(_adapter);
		listView.setSelection(pos);
		listView.setOnItemClickListener(this);
		addView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// pos indexes _countryInfos directly, because the list has no header rows.
		_countryInfo = _countryInfos.elementAt(pos);
		for (int i = 0; i < _countryInfos.size(); i++){
			// Taps compare codes with case, unlike the constructor. The tapped row always matches
			// itself.
			_countryInfos.elementAt(i).isSelected = 
					_countryInfos.elementAt(i).nationCode.equals(_countryInfo.nationCode);
		}
		// Hands the same vector back after its flags change, so the adapter sees the moved mark.
		_adapter.setDataSource(_countryInfos);
	}

	/**
	 * Returns the last tapped nation, or the one passed in if no row has been tapped yet.
	 */
	public Nation getSelectedCountry(){
		return _countryInfo;
	}

}
