/*
 * Extension helpers: resource strings and colors read through the context held by Globals,
 * formatting and fallback parsing of numbers, string truncation, enum lookup by index or name, and
 * dp-to-pixel scaling.
 */
package com.pelbenix.util.kotlin

import android.content.res.Resources
import android.os.Build
import android.support.annotation.ColorRes
import com.pelbenix.util.Globals
import com.pelbenix.util.util.Format
import java.util.EnumSet

const val downArrow = '\u25BE'

/**
 * Without a context, this returns placeholder text naming the id instead of failing.
 */
fun Int.getString(): String = Globals.getAppContext()?.getString(this) ?: "Unknown String $this"

fun Int.getString(vararg formatArgs: Any): String = Globals.getAppContext()?.getString(this, *formatArgs) ?: "Unknown String $this"

/**
 * Without a context or resources, the fallback is an opaque light gray.
 */
fun Int.getColor(): Int = Globals.getAppContext()?.resources?.getColored(this) ?: 0xffaaaaaa.toInt()

fun Double.format(decimals: Int): String = Format.format(this, decimals)
fun Float.format(decimals: Int): String = Format.format(this.toDouble(), decimals)

fun String.toIntOr(i:Int = 0) = this.toIntOrNull() ?: i
fun String.toIntOr(func:(Int) -> Unit) { this.toIntOrNull()?.let { func(it) } }

fun String.toDoubleOr(d:Double = 0.0) = this.toDoubleOrNull() ?: d
/**
 * Takes the first length characters: "hello".sub(3) uses 0..2 for "hel", and sub(9) stops at the
 * end.
 */
fun String.sub(length:Int):String = this.substring(0..(Math.min(length, this.length) - 1))

inline private fun <reified E: Enum<E>> enumSetOf(): EnumSet<E> {
    return EnumSet.noneOf(E::class.java)
}

/**
 * Scales by horizontal dpi over 160, so 10 at 320 xdpi gives 20.
 */
fun Int.getDp2Px():Int =
        Math.round(this * (Resources.getSystem().displayMetrics.xdpi / 160))

inline private fun <reified T: Enum<T>>Int.toEnum(): T {
    val elements = enumValues<T>()
    // Wraps by modulo: 5 with three constants picks index 2.
    return elements[this % elements.size]
}

inline private fun <reified T: Enum<T>>String.toEnum(): T {
    val elements = enumValues<T>()
    for (element in elements) {
        if (element.toString().toLowerCase() == this.toLowerCase()) return element
    }
    // Unmatched names fall back to the first constant.
    return elements[0]
}

inline private fun <reified T: Enum<T>>String.toEnum(func: ((T)->Unit)) {
    val elements = enumValues<T>()
    for (element in elements) {
        if (element.toString().toLowerCase() == this.toLowerCase()) {
            // Called for each match, and never when no name matches.
            func(element)
        }
    }
}

fun Resources.getColored(@ColorRes color: Int): Int =
    if (Build.VERSION.SDK_INT >= 23) getColor(color, null) else getColor(color)

/**
 * Yields 0 up to maxPlus1 - 1.
 */
fun randomInt(maxPlus1: Int): Int = (maxPlus1.toDouble() * Math.random()).toInt()
