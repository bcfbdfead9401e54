package com.welrezo.phone.call

/**
 * Caller-ID helpers: label stripping, number formatting and line subtitles.
 */
object CallerId {

    // A LEADING context label: "spam?" or "scam?", any case, with surrounding whitespace.
    // parseName strips such labels repeatedly from the start.
    private val labelRe = Regex("""^\s*(spam|scam)\?\s*""", RegexOption.IGNORE_CASE)

    // NANP only: 10 digits, optionally prefixed by 1 or +1. Other numbers pass through.
    private val nanpRe = Regex("""(?:\+?1)?([2-9]\d{2})([2-9]\d{2})(\d{4})""")

    // Line names: alnum-led, then letters, digits, space or .,&'- for at most 15 chars total.
    private val lineNameRe = Regex("""^[A-Za-z0-9][A-Za-z0-9 .,&'-]{0,14}$""")

    private val phoneChars = Regex("""[+\d\s().-]+""")
    private val separators = Regex("""[\s().-]""")
    private val spaces = Regex("""\s+""")

    // E.164 only.
    private val e164Re = Regex("""^\+[1-9]\d{6,14}$""")

    fun parseName(raw: String): Pair<String, String?> {
        var s = raw.trim()
        var context: String? = null
        while (true) {
            val m = labelRe.find(s) ?: break
            val label = m.groupValues[1].lowercase()
            // Example: "Spam? scam? Joe" gives ("Joe", "scam"). An input made only of labels
            // leaves an empty name.
            if (context != "scam") context = label // scam outranks spam across stacked labels
            s = s.substring(m.range.last + 1)
        }
        return s.trim() to context
    }

    /** Grouped display for a NANP number; anything else passes through trimmed. */
    fun formatNumber(raw: String): String {
        val s = raw.trim()
        if (!s.matches(phoneChars)) return s
        // Only separators are removed, so a leading '+' survives for nanpRe. A '+' anywhere else
        // makes the match fail and the input passes through.
        val digits = s.replace(separators, "")
        val m = nanpRe.matchEntire(digits) ?: return s
        return "(${m.groupValues[1]}) ${m.groupValues[2]}-${m.groupValues[3]}"
    }

    /** Line context shown on the call screen: "to <line name> · (555) 010-0000".
     *  A number that is not E.164 hides the whole line; an invalid name is left out. */
    fun lineText(number: String, name: String): String {
        val digits = number.trim()
        if (!digits.matches(e164Re)) return ""
        // Flatten whitespace runs (including newlines/tabs) to single spaces.
        val cleanName = name.replace(spaces, " ").trim()
        // Example: "+12125550100" becomes "(212) 555-0100". Non-NANP E.164 numbers are shown
        // unchanged.
        val num = formatNumber(digits)
        // A name longer than 15 chars after flattening fails the pattern and is left out.
        return if (lineNameRe.matches(cleanName)) "to $cleanName · $num" else "to $num"
    }

    /** Removes control characters, trims, and caps the result at 96 chars. */
    fun cleanLine(raw: String): String =
        raw.filter { it.code >= 0x20 && it.code != 0x7f }.trim().take(96)
}
