/*
 * Turns a format string into a region-specific one by choosing a short country code from the
 * device's default locale and substituting it with String.format.
 */
package com.renrinix.freeflight.util;

import android.support.annotation.NonNull;

import java.util.Locale;

public class WebUrlBuilder {
	
	@NonNull
	public static String buildUrl(@NonNull String url) {
		// Only the country part of the default locale matters and the language is ignored, so an
		// English-language phone set to Austria still yields "de".
		String isoCountry = Locale.getDefault().getCountry();
		String countryCode = null;
		if("AU".equals(isoCountry)) {
			countryCode = "au";
		} else if("US".equals(isoCountry) || "CA".equals(isoCountry)) {
			countryCode = "usa";
		} else if("DE".equals(isoCountry) || "AT".equals(isoCountry)) {
			countryCode = "de";
		} else if("IT".equals(isoCountry)) {
			countryCode = "it";
		} else if("ES".equals(isoCountry)) {
			countryCode = "es";
		} else if("JP".equals(isoCountry)) {
			countryCode = "jp";
		} else if("FR".equals(isoCountry) || "BE".equals(isoCountry) || "LU".equals(isoCountry)) {
			countryCode = "fr";
		} else if("GB".equals(isoCountry) || "HU".equals(isoCountry) || "LV".equals(isoCountry) || "CZ".equals(isoCountry)) {
			countryCode = "uk";
		} else if("KR".equals(isoCountry)) {
			countryCode = "kr";
		} else if("CN".equals(isoCountry)) {
			countryCode = "zh";
		} else if("NL".equals(isoCountry)) {
			countryCode = "nl";
		} else if("MX".equals(isoCountry)) {
			countryCode = "mx";
		} else if("AE".equals(isoCountry)) {
			countryCode = "uae";
		} else if("PL".equals(isoCountry)) {
			countryCode = "pl";
		} else if("RU".equals(isoCountry)) {
			countryCode = "ru";
		}
		// Any country not in the chain above falls back to "usa", the same code chosen for US and
		// Canada.
		if(countryCode == null) {
			countryCode = "usa";
		}
		// The code fills the first %s in url; for example, a CZ locale with "%s/help" gives
		// "uk/help".
		return String.format(url, countryCode);
	}
	
}
