/*
 * Holds a fixed, region-grouped list of Country entries with India first, and picks a default
 * country from device signals. defaultFor tries the telephony network country, then the SIM
 * country, then the default locale's country, uppercasing each so it can match the table's ISO
 * codes. Any code that matches no entry falls back to India. byIso is a plain exact lookup that
 * returns null when absent. Several entries share a dial code, so a dial code alone does not
 * identify a country.
 */
package com.fennelor.homecontrol

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Country / phone-prefix table, India first. Only a curated subset of
 * countries is included.
 */
object Countries {
    /** Detect the user's country from network, SIM or locale, falling back to IN. */
    fun defaultFor(ctx: Context): Country {
        // runCatching wraps the whole chain, so if the system service or a telephony call throws,
        // iso becomes the empty string, which matches no entry and leads to the India fallback.
        val iso = runCatching {
            // The safe cast yields null when the service is missing or of another type; every tm?.
            // call then gives null, and detection falls through to the locale.
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // takeIf turns an empty ISO into null so the next source is tried. For example, an
            // empty network code and a SIM code of "gb" give "GB", which resolves to United
            // Kingdom. The locale country can itself be empty, which again ends at India.
            tm?.networkCountryIso?.uppercase()?.takeIf { it.isNotEmpty() }
                ?: tm?.simCountryIso?.uppercase()?.takeIf { it.isNotEmpty() }
                ?: Locale.getDefault().country.uppercase()
        }.getOrDefault("")
        // The fallback uses first rather than firstOrNull, so it throws NoSuchElementException if
        // "IN" is ever removed from all; the table must keep an India entry.
        return all.firstOrNull { it.iso == iso } ?: all.first { it.iso == "IN" }
    }

    /**
     * The comparison is exact and case-sensitive with no uppercasing, so "in" returns null;
     * callers must pass uppercase two-letter codes.
     */
    fun byIso(iso: String): Country? = all.firstOrNull { it.iso == iso }

    /**
     * Order is the display order, and it decides which entry wins for shared dial codes: "1"
     * belongs to US, CA, DO, JM and TT, and "7" to RU and KZ. A first-match search by dial would
     * return United States or Russia.
     */
    val all: List<Country> = listOf(
        Country("IN", "91", "India"),
        Country("PK", "92", "Pakistan"),
        Country("BD", "880", "Bangladesh"),
        Country("LK", "94", "Sri Lanka"),
        Country("NP", "977", "Nepal"),
        Country("BT", "975", "Bhutan"),
        Country("MV", "960", "Maldives"),
        Country("AF", "93", "Afghanistan"),

        Country("AE", "971", "United Arab Emirates"),
        Country("SA", "966", "Saudi Arabia"),
        Country("QA", "974", "Qatar"),
        Country("BH", "973", "Bahrain"),
        Country("KW", "965", "Kuwait"),
        Country("OM", "968", "Oman"),
        Country("IL", "972", "Israel"),
        Country("TR", "90",  "Turkey"),
        Country("IR", "98",  "Iran"),
        Country("IQ", "964", "Iraq"),
        Country("JO", "962", "Jordan"),
        Country("LB", "961", "Lebanon"),

        Country("US", "1", "United States"),
        Country("CA", "1", "Canada"),
        Country("MX", "52", "Mexico"),
        Country("GB", "44", "United Kingdom"),
        Country("IE", "353", "Ireland"),
        Country("DE", "49", "Germany"),
        Country("FR", "33", "France"),
        Country("ES", "34", "Spain"),
        Country("IT", "39", "Italy"),
        Country("PT", "351", "Portugal"),
        Country("NL", "31", "Netherlands"),
        Country("BE", "32", "Belgium"),
        Country("CH", "41", "Switzerland"),
        Country("AT", "43", "Austria"),
        Country("SE", "46", "Sweden"),
        Country("NO", "47", "Norway"),
        Country("DK", "45", "Denmark"),
        Country("FI", "358", "Finland"),
        Country("IS", "354", "Iceland"),
        Country("PL", "48", "Poland"),
        Country("CZ", "420", "Czechia"),
        Country("SK", "421", "Slovakia"),
        Country("HU", "36", "Hungary"),
        Country("RO", "40", "Romania"),
        Country("GR", "30", "Greece"),
        Country("BG", "359", "Bulgaria"),
        Country("HR", "385", "Croatia"),
        Country("RS", "381", "Serbia"),
        Country("UA", "380", "Ukraine"),
        Country("RU", "7", "Russia"),

        Country("CN", "86", "China"),
        Country("HK", "852", "Hong Kong"),
        Country("TW", "886", "Taiwan"),
        Country("JP", "81", "Japan"),
        Country("KR", "82", "South Korea"),
        Country("SG", "65", "Singapore"),
        Country("MY", "60", "Malaysia"),
        Country("ID", "62", "Indonesia"),
        Country("TH", "66", "Thailand"),
        Country("VN", "84", "Vietnam"),
        Country("PH", "63", "Philippines"),
        Country("KH", "855", "Cambodia"),
        Country("MM", "95", "Myanmar"),
        Country("LA", "856", "Laos"),
        Country("MN", "976", "Mongolia"),
        Country("KZ", "7", "Kazakhstan"),

        Country("NG", "234", "Nigeria"),
        Country("ZA", "27", "South Africa"),
        Country("EG", "20", "Egypt"),
        Country("KE", "254", "Kenya"),
        Country("ET", "251", "Ethiopia"),
        Country("GH", "233", "Ghana"),
        Country("TZ", "255", "Tanzania"),
        Country("UG", "256", "Uganda"),
        Country("MA", "212", "Morocco"),
        Country("DZ", "213", "Algeria"),
        Country("TN", "216", "Tunisia"),
        Country("SN", "221", "Senegal"),
        Country("CI", "225", "Côte d'Ivoire"),
        Country("CM", "237", "Cameroon"),
        Country("RW", "250", "Rwanda"),
        Country("ZW", "263", "Zimbabwe"),

        Country("AU", "61", "Australia"),
        Country("NZ", "64", "New Zealand"),
        Country("FJ", "679", "Fiji"),

        Country("BR", "55", "Brazil"),
        Country("AR", "54", "Argentina"),
        Country("CL", "56", "Chile"),
        Country("CO", "57", "Colombia"),
        Country("PE", "51", "Peru"),
        Country("VE", "58", "Venezuela"),
        Country("UY", "598", "Uruguay"),
        Country("EC", "593", "Ecuador"),
        Country("BO", "591", "Bolivia"),
        Country("PY", "595", "Paraguay"),
        Country("CR", "506", "Costa Rica"),
        Country("PA", "507", "Panama"),
        Country("DO", "1", "Dominican Republic"),
        Country("CU", "53", "Cuba"),
        Country("GT", "502", "Guatemala"),
        Country("HN", "504", "Honduras"),
        Country("SV", "503", "El Salvador"),
        Country("NI", "505", "Nicaragua"),
        Country("JM", "1", "Jamaica"),
        Country("TT", "1", "Trinidad and Tobago"),
    )
}
