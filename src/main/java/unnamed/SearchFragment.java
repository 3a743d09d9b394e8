/*
 * Hosts a search screen whose result tabs sit in a pager, reads queries from a text field and
 * spinner passed in from outside, and fetches typeahead suggestions. onCreateView calls
 * createView, which wires the field's listeners, sets up the spinner and then builds the tabs.
 * Enter or a picked suggestion calls doSearch(true). That clears every tab's searched flag, stores
 * the query and empties the suggestions before searching the visible tab; page changes call
 * doSearch(false) to search a newly shown tab once. Each text change starts a background request,
 * and its reply is parsed on the UI thread into a cursor for the dropdown.
 */
package unnamed;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.AlbumListView;
import com.cytefen.freemusic.main.SearchArtistView;
import com.cytefen.freemusic.main.SearchChannelTabView;
import com.cytefen.freemusic.main.SearchPlaylistsTabView;
import com.cytefen.freemusic.main.SearchSongView;
import com.cytefen.freemusic.main.VideoListView;
import com.viewpagerindicator.TabPageIndicator;

import org.json.JSONArray;

/**
 * Search screen with two modes chosen by the spinner. Position 0 shows song, album and artist
 * tabs, and position 1 shows video, playlist and channel tabs. The tab views, the query and the
 * tab index are static, so they outlive this instance and are reused when it is created again; tab
 * views made for an earlier activity are made again.
 */
public final class SearchFragment extends TabFragment implements QueryListener, DataChangeListener
{
	/**
	 * Tab keys that also serve as tab titles, shown upper-cased in the indicator, so "songs" is
	 * displayed as "SONGS".
	 */
	private final String	VIDEOS				= "videos";
	private final String	ARTISTS				= "artists";
	private final String	CHANNELS			= "channels";
	private final String	ALBUMS				= "albums";
	private final String	PLAYLISTS			= "playlists";
	private final String	SONGS				= "songs";

	/**
	 * Order matters: title i labels the view placed at position i in createTabs, and doSearch
	 * picks the view by the same index.
	 */
	private final String[]	TABS_ITUNES			= new String[]
												{ SONGS, ALBUMS, ARTISTS };
	private final String[]	TABS_YOUTUBE			= new String[]
												{ VIDEOS, PLAYLISTS, CHANNELS };

	/**
	 * Last pager page seen; it is restored only when the pager is first built.
	 */
	private static int		_tabIndex				= 0;
	/**
	 * Shared by all six tabs; doSearch(true) sets it, and resetSearch blanks it just before.
	 */
	private static String	_query;

	/**
	 * Static views are kept in two groups of three, one per mode; createView drops a group whose
	 * context is not the current activity.
	 */
	private static AlbumListView _searchAlbumsView;
	private static VideoListView	_searchVideosView;
	private static SearchSongView	_searchSongsView;
	private static SearchArtistView _searchArtistsView;
	private static SearchPlaylistsTabView _searchPlaylistsTabView;
	private static SearchChannelTabView _searchChannelsTabView;

	ViewGroup				_contentView;
	ViewPager				_pager;
	TabPageIndicator		_indicator;
	ViewTabPagerAdapter		_adapterTabs;
	/**
	 * Position 0 or 1 picks the mode, and the chosen position is saved under "search_type_info".
	 */
	String[]				SEARCH_TYPES			= new String[]
												{ "iTunes", "Youtube" };

	private AutoCompleteTextView	_editTextSearch;
	Spinner					_spinnerType;

	String[]				_suggestions;
	SuggestionAdapter		_adapterSuggestion;

	/**
	 * Replaced with a new cursor on every suggestion update.
	 */
	MatrixCursor			mSearchCursor;
	/**
	 * Only the latest suggestion request is kept; starting a new one calls exit on the previous.
	 */
	HttpClientGetThread		_suggestionRequest;

	/**
	 * Fields are assigned directly, so a fragment built any other way has a null search field, and
	 * onCreateView then returns an empty placeholder.
	 */
	public static SearchFragment newInstance(AutoCompleteTextView searchView, Spinner spinner)
	{
		SearchFragment fragment = new SearchFragment();
		fragment._editTextSearch = searchView;
		fragment._spinnerType = spinner;
		return fragment;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view;
		if (_editTextSearch == null)
		{
			view = new View(getActivity()); // empty view
		}
		else
		{
			createView();
			view = _contentView;
		}
		return view;
	}

	private void createView()
	{
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		// Inflated without a parent; createTabs adds the pager layout into it the first time it
		// runs.
		_contentView = (ViewGroup) inflater.inflate(R.layout.abc_container_view, null);
		// Tab views kept from an activity that has since been recreated hold that activity.
		if (_searchSongsView != null && _searchSongsView.getContext() != getActivity())
		{
			_searchSongsView = null;
			_searchAlbumsView = null;
			_searchArtistsView = null;
		}
		// Checked apart from the song group, since a group stays null until its mode has been
		// shown once.
		if (_searchVideosView != null && _searchVideosView.getContext() != getActivity())
		{
			_searchVideosView = null;
			_searchPlaylistsTabView = null;
			_searchChannelsTabView = null;
		}
		// Runs before createTabs so that getSelectedItemPosition, read at the end of this method,
		// reflects the saved mode.
		setupSpinner();

		_editTextSearch.setOnKeyListener(new View.OnKeyListener()
		{
			public final boolean onKey(View view, int keyCode, KeyEvent keyevent)
			{

				// Reacts to key-down only, so the matching key-up does not search again; a blank
				// query returns false and leaves the key to default handling.
				if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					String query = _editTextSearch.getText().toString().trim();
					if (AppUtils.isNullOrEmpty(query))
						return false;
					
					doSearch(true);
					return true;
				}
				return false;
			}
		});

		_editTextSearch.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Fires on every edit, including text set by selectQuery; loadSuggestions cancels
				// the earlier request.
				loadSuggestions(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
			}
		});

		createTabs(_spinnerType.getSelectedItemPosition() == 1);
	}

	final void setupSpinner()
	{
		SearchTypeAdapter adapter = new SearchTypeAdapter(getActivity(), SEARCH_TYPES);
		_spinnerType.setAdapter(adapter);

		_spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id)
			{
				// Compared with the stored value so that the setSelection below does not rebuild
				// the tabs when it restores the saved index. Only a real change is saved and
				// rebuilds the tabs.
				int oldIndex = AppUtils.getSharedPrefValue("search_type_info", 0);
				if (oldIndex != index)
				{
					AppUtils.saveSharedPref("search_type_info", index);
					createTabs(index == 1);
				}
			}

			public void onNothingSelected(AdapterView<?> adapterview)
			{
			}
		});

		int index = AppUtils.getSharedPrefValue("search_type_info", 0);
		_spinnerType.setSelection(index);
	}

	@Override
	public final void notifyDataSetChanged()
	{
		try
		{
			// Only the songs tab is refreshed, and any failure is logged rather than thrown.
			if (_searchSongsView != null)
				_searchSongsView.notifyDataSetChanged();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Takes one of two paths. With a pager already built, it fills in any missing views for the
	 * mode and swaps them into the existing adapter. Otherwise it builds the pager, adapter and
	 * indicator, then adds them to the content view.
	 */
	public void createTabs(boolean searchVideo)
	{
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		String[] title = searchVideo ? TABS_YOUTUBE : TABS_ITUNES;

		if (_pager != null)
		{
			if (searchVideo)
			{
				if (_searchVideosView == null)
					_searchVideosView = new VideoListView(getActivity());
				if (_searchPlaylistsTabView == null)
					_searchPlaylistsTabView = new SearchPlaylistsTabView(getActivity());
				if (_searchChannelsTabView == null)
					_searchChannelsTabView = new SearchChannelTabView(getActivity());
				
				View[] views = new View[]
				{ _searchVideosView, _searchPlaylistsTabView, _searchChannelsTabView };
				_adapterTabs.setDataSource(views, title);
			}
			else
			{
				if (_searchSongsView == null)
					_searchSongsView = new SearchSongView(getActivity());

				if (_searchAlbumsView == null)
					_searchAlbumsView = new AlbumListView(getActivity());
				
				if (_searchArtistsView == null)
					_searchArtistsView = new SearchArtistView(getActivity());

				View[] views = new View[]
				{ _searchSongsView, _searchAlbumsView, _searchArtistsView };
				_adapterTabs.setDataSource(views, title);
			}

			// Labels go straight into the indicator's tab strip: its first child holds one
			// TextView per tab, and title i goes to tab i, so "videos" becomes "VIDEOS".
			for (int i = 0; i < title.length; i++)
			{
				LinearLayout tabStrip = (LinearLayout)_indicator.getChildAt(0);
				TextView tabView = (TextView) tabStrip.getChildAt(i);
				tabView.setText(title[i].toUpperCase());
			}

			// Stops here so that a second pager and indicator are not inflated.
			return;
		}

		View layout = inflater.inflate(R.layout.tabs_view, null);
		_pager = (ViewPager) layout.findViewById(R.id.pager);
		if (searchVideo)
		{
			if (_searchVideosView == null)
				_searchVideosView = new VideoListView(getActivity());
			if (_searchPlaylistsTabView == null)
				_searchPlaylistsTabView = new SearchPlaylistsTabView(getActivity());
			if (_searchChannelsTabView == null)
				_searchChannelsTabView = new SearchChannelTabView(getActivity());
			
			View[] views = new View[]
			{ _searchVideosView, _searchPlaylistsTabView, _searchChannelsTabView };
			_adapterTabs = new ViewTabPagerAdapter(getChildFragmentManager(), views, title);
		}
		else
		{
			if (_searchSongsView == null)
				_searchSongsView = new SearchSongView(getActivity());

			if (_searchAlbumsView == null)
				_searchAlbumsView = new AlbumListView(getActivity());
			
			if (_searchArtistsView == null)
				_searchArtistsView = new SearchArtistView(getActivity());

			View[] views = new View[]
			{ _searchSongsView, _searchAlbumsView, _searchArtistsView };
			_adapterTabs = new ViewTabPagerAdapter(getChildFragmentManager(), views, title);
		}

		_pager.setAdapter(_adapterTabs);
		// A limit of four is more than the three tabs, so every page stays attached and keeps its
		// results while swiping.
		_pager.setOffscreenPageLimit(4);

		_indicator = (TabPageIndicator) layout.findViewById(R.id.indicator);
		_indicator.setViewPager(_pager);

		// Both callbacks call doSearch(false), which does nothing for a tab whose mIsSearched is
		// already set. Repeated scroll events therefore start at most one search per tab per
		// query.
		_indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public final void onPageSelected(final int index)
			{
				doSearch(false);
				_tabIndex = _pager.getCurrentItem();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				doSearch(false);
				_tabIndex = _pager.getCurrentItem();
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		// Index 0 is skipped because a new pager already starts on its first page.
		if (_tabIndex > 0)
			_pager.setCurrentItem(_tabIndex);

		_contentView.addView(layout);
	}

	/**
	 * When searchNew is true, a new query is taken from the field; when false, only the visible
	 * tab is searched with the stored query.
	 */
	private void doSearch(boolean searchNew)
	{
		if (searchNew)
		{
			// Clears all six flags, in both modes, so each tab searches the new query the first
			// time it is shown.
			resetSearch();

			// set search query
			_query = _editTextSearch.getText().toString().trim();

			AppUtils.hideKeyboard();

			// remove suggestion
			try
			{
				// An empty array makes setSuggestionForSearchView build an empty cursor, which
				// clears the dropdown; the pending suggestion request is exited as well.
				_suggestions = new String[]
				{};
				if (_suggestionRequest != null)
					_suggestionRequest.exit();
				setSuggestionForSearchView();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			// Only the current page is searched. For example, entering a query on page 1 searches
			// albums, and swiping to page 0 later searches songs.
			int index = _pager.getCurrentItem();
			if (_spinnerType.getSelectedItemPosition() == 0)
			{
				// All three views of the mode must exist, or nothing is searched.
				if (_searchSongsView != null && _searchAlbumsView != null && _searchArtistsView != null)
				{
					if (index == 0)
					{
						if (!_searchSongsView.mIsSearched)
						{
							_searchSongsView.mIsSearched = true;
							_searchSongsView.search(_query);
						}
					}
					else if (index == 1)
					{
						if (!_searchAlbumsView.mIsSearched)
						{
							_searchAlbumsView.mIsSearched = true;
							_searchAlbumsView.search(_query);
						}
					}
					else if (index == 2)
					{
						if (!_searchArtistsView.mIsSearched)
						{
							_searchArtistsView.mIsSearched = true;
							_searchArtistsView.search(_query);
						}
					}
				}
			}
			else
			{
				if (_searchVideosView != null && _searchPlaylistsTabView != null && _searchChannelsTabView != null)
				{
					if (index == 0)
					{
						if (!_searchVideosView.mIsSearched)
						{
							_searchVideosView.mIsSearched = true;
							_searchVideosView.search(_query);
						}
					}
					else if (index == 1)
					{
						if (!_searchPlaylistsTabView.mIsSearched)
						{
							_searchPlaylistsTabView.mIsSearched = true;
							_searchPlaylistsTabView.search(_query);
						}
					}
					else if (index == 2)
					{
						if (!_searchChannelsTabView.mIsSearched)
						{
							_searchChannelsTabView.mIsSearched = true;
							_searchChannelsTabView.search(_query);
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Also blanks _query, so it must be followed by reading the field again, as doSearch(true)
	 * does.
	 */
	private void resetSearch()
	{
		// reset search list
		try
		{
			if (_searchVideosView != null)
				_searchVideosView.mIsSearched = false;
			if (_searchSongsView != null)
				_searchSongsView.mIsSearched = false;
			if (_searchAlbumsView != null)
				_searchAlbumsView.mIsSearched = false;
			if (_searchArtistsView != null)
				_searchArtistsView.mIsSearched = false;
			if (_searchPlaylistsTabView != null)
				_searchPlaylistsTabView.mIsSearched = false;
			if (_searchChannelsTabView != null)
				_searchChannelsTabView.mIsSearched = false;
			
			_query = "";
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public void selectQuery(String query)
	{
		try
		{
			// Setting the text fires the TextWatcher, so this also starts a suggestion request;
			// the cursor is moved to the end of the text.
			_editTextSearch.setText(query);
			_editTextSearch.setSelection(query.length());
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The key is URL-encoded, put into the configured suggestion URL and passed through
	 * buildUrlNoCache. The reply is handled on the UI thread, and anything other than Done is
	 * ignored.
	 */
	private void loadSuggestions(String key)
	{
		ResultListener resultListener = new ResultListener()
		{
			@Override
			public void returnResult(Object sender, final ResultListener.ResultCode resultType, final byte[] data)
			{
				MainActivity.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (resultType == ResultListener.ResultCode.Done)
						{
							try
							{
								String strResult = new String(data);
								// Keeps the text after the first '(' and drops the last character,
								// so cb([1,2]) becomes [1,2].
								strResult = strResult.substring(strResult.indexOf('(') + 1, strResult.length() - 1);

								JSONArray jArray = new JSONArray(strResult);
								// The second element holds entries whose first item is the
								// suggestion text. At most five are kept, so eight entries give n
								// = 5.
								if (jArray.length() > 1)
								{
									JSONArray jSuggestions = (JSONArray) jArray.get(1);

									int n = jSuggestions.length() < 5 ? jSuggestions.length() : 5;
									String[] rawResults = new String[n];
									for (int i = 0; i < n; i++)
									{
										JSONArray set = (JSONArray) jSuggestions.get(i);
										// Double quotes are stripped from each suggestion.
										rawResults[i] = set.get(0).toString().replace("\"", "");
									}

									_suggestions = rawResults;
									setSuggestionForSearchView();
								}
								else
								{
									// A reply with fewer than two elements clears the list.
									_suggestions = new String[]
									{};
									setSuggestionForSearchView();
								}
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
					}
				});

			}
		};

		key = AppUtils.encodeUrl(key);
		String url = String.format(AppManager.getConfig().youtubeSuggestQuery, key);
		url = AppUtils.buildUrlNoCache(url);

		if (_suggestionRequest != null)
		{
			_suggestionRequest.exit();
		}
		_suggestionRequest = new HttpClientGetThread(url, resultListener);
		_suggestionRequest.start();
	}

	private void closeSearchCursor()
	{
		try
		{
			if (null != mSearchCursor)
			{
				mSearchCursor.close();
				mSearchCursor = null;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Row ids run 0, 1, 2, and so on, matching positions in _suggestions, which the click handler
	 * indexes directly. The same two-item array is reused for every row.
	 */
	private void setSuggestionForSearchView()
	{
		// Cursor
		String[] columns = new String[]
		{ BaseColumns._ID, "text" };

		mSearchCursor = new MatrixCursor(columns);
		int index = 0;

		String[] values = new String[2];
		for (String item : _suggestions)
		{
			values[0] = Integer.toString(index);
			values[1] = item;
			mSearchCursor.addRow(values);
			index++;
		}

		// The first call creates the adapter and click listener; later calls only swap in the new
		// cursor.
		if (_adapterSuggestion == null)
		{
			_adapterSuggestion = new SuggestionAdapter(getActivity(), mSearchCursor, this);
			_editTextSearch.setAdapter(_adapterSuggestion);
			_editTextSearch.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public final void onItemClick(AdapterView<?> parent, View view, final int position, final long id)
				{
					try
					{
						// The position is used as an index into the current _suggestions array.
						selectQuery(_suggestions[position]);

						doSearch(true);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		else
		{
			_adapterSuggestion.setDataSource(mSearchCursor);
		}
	}

	@Override
	public final TabInfo getTab()
	{
		// Header shows the search string as its title, with no left title or click listener, and
		// uses the back-icon style.
		return new TabInfo()
		{
			@Override
			public String getTitle()
			{
				return MainActivity.getInstance().getString(R.string.search);
			}

			@Override
			public String getLeftTitle()
			{
				return null;
			}

			@Override
			public View.OnClickListener getOnClickListener()
			{
				return null;
			}

			@Override
			public AppConstants.HeaderStyle getLeftTitleType()
			{
				return AppConstants.HeaderStyle.BackIcon;
			}
		};
	}
}
