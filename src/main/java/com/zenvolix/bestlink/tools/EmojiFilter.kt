package com.zenvolix.bestlink.tools

import android.text.InputFilter
import android.text.Spanned

/** Drops emoji from typed or pasted text: surrogate pairs and the symbol blocks emoji live in. */
class EmojiFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = StringBuilder()
        var changed = false
        var i = start
        while (i < end) {
            val cp = Character.codePointAt(source, i)
            val n = Character.charCount(cp)
            val emoji = n > 1 || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF || cp in 0x2B00..0x2BFF || cp == 0xFE0F || cp == 0x200D
            if (emoji) changed = true else kept.append(source, i, i + n)
            i += n
        }
        return if (changed) kept else null
    }
}
