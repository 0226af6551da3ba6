/*
 * Exposes MutableLazy as a property delegate: initialized on first read, reassignable afterwards.
 */
package com.pelbenix.util.kotlin

import kotlin.properties.ReadWriteProperty

fun <T> mutableLazy(initializer: () -> T): ReadWriteProperty<Any?, T> = MutableLazy(initializer)
