/*
 * Builds the chart country list from a fixed table of display-name and two-letter-code pairs, kept
 * in table order.
 */
package com.google.android.gms.analytics;

import java.util.Vector;

import unnamed.Nation;

// The countries of the music charts, shipped with the app.
public final class CountryList {

	/**
	 * Each row is {name, code}. NationListView matches on the code.
	 */
	private static final String[][] COUNTRIES = {
		{ "United State", "US" }, { "United Kingdom", "GB" }, { "Canada", "CA" }, { "Australia", "AU" },
		{ "Germany", "DE" }, { "France", "FR" }, { "Italy", "IT" }, { "Spain", "ES" },
		{ "Netherlands", "NL" }, { "Sweden", "SE" }, { "Japan", "JP" }, { "South Korea", "KR" },
		{ "India", "IN" }, { "Brazil", "BR" }, { "Mexico", "MX" }, { "Russia", "RU" },
		{ "Vietnam", "VN" }
	};

	/**
	 * A new list each call, since the nation dialog marks the selected one.
	 */
	public static Vector<Nation> getCountryList() {
		Vector<Nation> nations = new Vector<Nation>();
		for (String[] country : COUNTRIES) {
			Nation nation = new Nation();
			nation.nationName = country[0];
			nation.nationCode = country[1];
			nations.add(nation);
		}
		return nations;
	}

}
