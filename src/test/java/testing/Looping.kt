package testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Lets the main looper and its clock run, 100 ms a step, while other threads work, until the
 * condition holds; fails after 150 s of clock time.
 */
fun runUntil(condition: () -> Boolean) {
    repeat(1500) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The short real sleep lets other threads run between clock steps.
        Thread.sleep(2)
    }
    throw AssertionError("timed out")
}
