// Stand-in for com.jstudio.jkit (the author's private kit, served by no registry): StringKit, SecurityKit and the number/string extensions.
package com.jstudio.jkit

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest

object StringKit {
    /** A mainland China mobile number: 11 digits starting 13-19. */
    fun isPhone(text: String?) = text != null && Regex("1[3-9]\\d{9}").matches(text)

    fun isDigital(text: String?) = !text.isNullOrEmpty() && text.all { it in '0'..'9' }

    /** A second-generation (18-character) Chinese ID number whose check character is right. */
    fun isSecondGenIdNum(text: String?): Boolean {
        if (text == null || !Regex("\\d{17}[\\dXx]").matches(text)) return false
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val sum = (0 until 17).sumOf { (text[it] - '0') * weights[it] }
        return "10X98765432"[sum % 11] == text[17].uppercaseChar()
    }

    /** Joins the parts that are not null or empty with [separator]. */
    fun combineString(separator: String, vararg parts: String?) = combineString(separator, parts.asList())

    fun combineString(separator: String, parts: List<String?>) = parts.filterNot { it.isNullOrEmpty() }.joinToString(separator)
}

fun combineString(separator: String, vararg parts: String?) = StringKit.combineString(separator, parts.asList())

object SecurityKit {
    /** Lower-case hex MD5 of the UTF-8 bytes. */
    fun toMD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    // The same, called as an extension where a file imports SecurityKit.toMD5.
    @JvmName("toMD5Ext") fun String.toMD5() = toMD5(this)
}

fun String.toMD5() = SecurityKit.toMD5(this)

/** The number rounded half-up to [scale] decimals, as text (null counts as 0). */
fun Number?.round(scale: Int = 1): String =
    BigDecimal((this ?: 0).toString()).setScale(scale, RoundingMode.HALF_UP).toPlainString()

@JvmName("roundOf") fun round(value: Number?, scale: Int) = value.round(scale)

fun Number?.isNullOrZero() = this == null || toDouble() == 0.0

@JvmName("isNullOrZeroOf") fun isNullOrZero(value: Number?) = value.isNullOrZero()

/** Large counts shortened: from 10000 on, thousands with one decimal and "k". */
fun Int.formatLargeNum(): String = if (this < 10000) toString() else "${(this / 1000.0).round(1)}k"

/** [value] when this is true, else null ([value] is already evaluated by the caller). */
fun <T> Boolean.then(value: T): T? = if (this) value else null

fun Context.strRes(@StringRes id: Int): String = getString(id)

fun Fragment.strRes(@StringRes id: Int): String = getString(id)
