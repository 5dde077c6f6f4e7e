/*
 * Wraps SecureRandom, UTF-8 conversion and Android Base64 with NO_WRAP into small stateless
 * helpers, so encoded text stays on one line and every random helper builds its own SecureRandom
 * per call.
 */
package com.selrano.unvideoplayer.utils

import java.io.UnsupportedEncodingException
import java.security.SecureRandom

private object CryptoHelper {
    /**
     * Returns the decimal text of a random Long, so the result can start with a minus sign and
     * varies in length.
     */
    fun getRandomString(): String {
        val random = SecureRandom()
        return random.nextLong().toString()
    }

    fun getRandomBytes(size: Int): ByteArray {
        val bytes = ByteArray(size)
        val random = SecureRandom()
        random.nextBytes(bytes)
        return bytes
    }

    fun getRawBytes(text: String): ByteArray {
        return try {
            text.toByteArray(Charsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
            text.toByteArray(Charsets.UTF_8)
        }
    }

    fun getString(data: ByteArray): String {
        return try {
            String(data, Charsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
            String(data, Charsets.UTF_8)
        }
    }

    fun base64Decode(text: String): ByteArray {
        return android.util.Base64.decode(text, android.util.Base64.NO_WRAP)
    }

    fun base64Encode(data: ByteArray): String {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)
    }
}
