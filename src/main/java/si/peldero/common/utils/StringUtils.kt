/*
 * Builds styled text for views by joining strings, each colored with its own foreground span.
 */
package si.peldero.common.utils

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

object StringUtils {
    /**
     * The !! makes loading this object throw if the line.separator property is absent.
     */
    val SEPARATOR = System.getProperty("line.separator")!!
    const val MULTIPLICATION_SIGN = '\u00D7'

    /**
     * Notes: Create SpannableString from n colored texts.
     */
    fun createMultiColorSpannable(vararg textColorPairs: Pair<String?, Int>): Spannable {
        return SpannableStringBuilder()
            .apply { textColorPairs.forEach { appendColoredSpannable(it.first, it.second) } }
    }

    private fun SpannableStringBuilder.appendColoredSpannable(text: String?, color: Int) {
        // A null text adds nothing, so its color is ignored.
        if (text == null) return

        val coloredText = SpannableString(text)
        // EXCLUSIVE_EXCLUSIVE keeps the span from growing onto text appended next to it.
        coloredText.setSpan(ForegroundColorSpan(color), 0, coloredText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        append(coloredText)
    }
}
