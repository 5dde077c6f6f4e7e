/*
 * Wraps an OutOfMemoryError as the cause of an ordinary Throwable.
 */
package com.welredor.android.common

class WelredorOutOfMemoryException(oom: OutOfMemoryError) : Throwable(oom)
