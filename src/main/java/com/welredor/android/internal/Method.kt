/*
 * A single-method callback taking one value, usable as a lambda.
 */
package com.welredor.android.internal

fun interface Method<T> {
    fun call(value: T)
}
