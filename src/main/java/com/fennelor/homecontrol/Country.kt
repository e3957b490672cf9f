package com.fennelor.homecontrol

data class Country(
    val iso: String,        // ISO 3166-1 alpha-2 ("IN", "US")
    val dial: String,       // dialling code without the leading '+' ("91", "1")
    val name: String,
) {
    /** "🇮🇳" — derived from the two-letter ISO code. */
    val flag: String
        get() {
            // ISO code chars are A–Z; flags are U+1F1E6..U+1F1FF
            val base = 0x1F1E6 - 'A'.code
            // For "IN", 'I' (0x49) maps to U+1F1EE and 'N' (0x4E) to U+1F1F3; the pair renders as
            // one flag.
            return iso.uppercase()
                .map { it.code + base }
                .joinToString("") { String(Character.toChars(it)) }
        }
    val dialWithPlus: String get() = "+$dial"
}
