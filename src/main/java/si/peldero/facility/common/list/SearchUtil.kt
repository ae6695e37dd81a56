/*
 * Turns a user query into a case-insensitive pattern that matches any text containing the query,
 * letting c, s, z and d also match accented variants. matches then tests a whole input against
 * that pattern.
 */
package si.peldero.facility.common.list

import java.util.regex.Pattern

internal object SearchUtil {
    private val FLEX_REGEX_SPECIAL_CHARACTERS = "[-\\[\\]{}()*+?.,\\\\\\\\^$|#\\\\]".toRegex()
    private val FLEX_REGEX_CHAR_C = "[c]".toRegex(RegexOption.IGNORE_CASE)
    private val FLEX_REGEX_CHAR_S = "[s]".toRegex(RegexOption.IGNORE_CASE)
    private val FLEX_REGEX_CHAR_Z = "[z]".toRegex(RegexOption.IGNORE_CASE)
    private val FLEX_REGEX_CHAR_D = "[d]".toRegex(RegexOption.IGNORE_CASE)

    fun getRegexPattern(searchString: CharSequence?): Pattern? {
        // A null or empty query yields no pattern, so callers must handle null.
        if (searchString.isNullOrEmpty()) {
            return null
        }
        val query = searchString.toString()
        // $0 is the whole match, so each special character gets a backslash prefix, e.g. "a.b"
        // becomes a\.b.
        val replacement = "\\\\$0"

        var specialFlexReplaceQuery = FLEX_REGEX_SPECIAL_CHARACTERS.replace(query, replacement)
        // This runs after escaping so the inserted brackets stay unescaped; e.g. "Cs" becomes
        // [c..][s..].
        specialFlexReplaceQuery = FLEX_REGEX_CHAR_C.replace(specialFlexReplaceQuery, "[c\u010D\u0107]")
        specialFlexReplaceQuery = FLEX_REGEX_CHAR_S.replace(specialFlexReplaceQuery, "[s\u0161]")
        specialFlexReplaceQuery = FLEX_REGEX_CHAR_Z.replace(specialFlexReplaceQuery, "[z\u017E]")
        specialFlexReplaceQuery = FLEX_REGEX_CHAR_D.replace(specialFlexReplaceQuery, "[d\u0111]")
        // The surrounding .* with DOTALL lets matches() succeed wherever the query appears, even
        // across newlines.
        val flexSearchString = ".*$specialFlexReplaceQuery.*"
        return Pattern.compile(flexSearchString, Pattern.DOTALL or Pattern.CASE_INSENSITIVE)
    }

    fun matches(regexPattern: Pattern, input: CharSequence): Boolean {
        val matcher = regexPattern.matcher(input)
        return matcher.matches()
    }

}
