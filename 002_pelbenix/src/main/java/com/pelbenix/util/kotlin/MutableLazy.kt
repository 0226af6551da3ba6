/*
 * Property delegate that runs its initializer on first read unless a value was set before, then
 * returns the last stored value; both accessors lock the delegate, so the initializer runs at most
 * once.
 */
package com.pelbenix.util.kotlin

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class MutableLazy<T> (val initializer: () -> T): ReadWriteProperty<Any?, T> {
    private var value: T? = null
    private var initialized: Boolean = false

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        synchronized(this) {
            if (!initialized) {
                value = initializer()
                // A flag rather than a null check, so a null result is cached too.
                initialized = true
            }
            return value as T
        }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        synchronized(this) {
            this.value = value
            initialized = true
        }
    }

}
