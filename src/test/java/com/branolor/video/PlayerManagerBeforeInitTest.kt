/*
 * Checks that sending an ad tag to the player module before it is initialised, with no view,
 * returns without throwing.
 */
package com.branolor.video

import com.branolor.AppPackage
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerManagerBeforeInitTest {
    @Test
    fun anAdTagBeforeInitWithNoViewIsDropped() {
        // Relies on the player module being the first one AppPackage creates.
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        (AppPackage().createNativeModules(context)[0] as PlayerManagerModule).sendGoogleAdTag("http://ads/tag")
    }
}
