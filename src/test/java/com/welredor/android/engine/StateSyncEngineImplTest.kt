/*
 * Exercises StateSyncEngineImpl with small JavaScript scripts whose create() returns an object
 * with queryIds, init, updateEnvironment and calculateDelta. Every engine call goes through
 * onEngine, which runs it on the engine's own scheduler and blocks for the result, keeping each
 * test sequential. The tracker records the name of each script function the engine reports
 * calling, which shows which updates reach the script.
 */
package com.welredor.android.engine

import com.welredor.android.common.LoggerImpl
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.lookalike.api.model.LookalikeData
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.EvaluatorException
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateSyncEngineImplTest {
    private val calls = mutableListOf<String>()
    private val tracker = object : EngineTracker {
        override fun trackCall(name: String, arguments: Map<String, String>) {
            calls.add(name)
        }
    }
    private val errors = object : ErrorReporter {
        // Reports are ignored; failures surface as the exceptions the tests assert.
        override fun report(message: String, throwable: Throwable?) {}
    }
    private val engine = StateSyncEngineImpl(
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build(), EngineFactory(), errors, LoggerImpl, tracker
    )
    /**
     * Empty lookalike data, passed wherever one is needed.
     */
    private val none = LookalikeData(emptyList())

    /**
     * blockingGet rethrows the block's runtime exception on the test thread, where assertThrows
     * catches it.
     */
    private fun <T> onEngine(block: () -> T): T =
        Single.fromCallable(block).subscribeOn(engine.engineScheduler()).blockingGet()

    /**
     * queryIds' return value is spliced in as JavaScript source, and calculateDelta always returns
     * the number 5.
     */
    private fun create(queryIds: String) = onEngine {
        engine.create(
            """function create() { return { queryIds: function () { return $queryIds; }, init: function () {},
               updateEnvironment: function () {}, calculateDelta: function () { return 5; } }; }"""
        )
    }

    /**
     * The events cache and internal state are set before start, which gets user u1, session s1 and
     * query id "1".
     */
    private fun start() = onEngine {
        engine.setEventsCache(emptyList())
        engine.updateInternalState(emptyMap())
        engine.start("u1", "s1", emptyMap(), setOf("1"), none)
    }

    @Test
    fun scriptResultsOfTheWrongTypeAreRejected() {
        // The mixed array [1, "2"] fails at start, an all-string array passes, and calculateDelta
        // returning a bare number is rejected as well.
        create("""[1, "2"]""")
        assertThrows(IllegalArgumentException::class.java) { start() }
        create("""["1"]""")
        start()
        assertThrows(IllegalArgumentException::class.java) { onEngine { engine.calculateDelta(emptyMap(), emptyMap()) } }
    }

    @Test
    fun aScriptThatFailsLeavesNoEngineOpen() {
        create("""["1"]""")
        // A syntax error in create throws and leaves no JavaScript context on the engine thread;
        // the engine created before is gone too, so start reports "Engine not initialized".
        assertThrows(EvaluatorException::class.java) { onEngine { engine.create("function create() {") } }
        assertEquals(true, onEngine { Context.getCurrentContext() == null })
        assertEquals("Engine not initialized", assertThrows(IllegalStateException::class.java) { start() }.message)
    }

    @Test
    fun unchangedDataAndOtherUsersDoNotReachTheScript() {
        create("""["1"]""")
        start()
        onEngine {
            // Empty data for the running user, and data or a session for another user, leave the
            // count at one call.
            engine.updateData("u1", emptyMap(), none, setOf("1"))
            engine.updateData("u2", mapOf("tp" to listOf("x")), none, setOf("1"))
            engine.updateSession("u2", "s2")
        }
        assertEquals(1, calls.count { it == "updateEnvironment" })
        onEngine {
            // New data and a new session for u1 each reach the script, raising the count from 1 to
            // 3.
            engine.updateData("u1", mapOf("tp" to listOf("x")), none, setOf("1"))
            engine.updateSession("u1", "s2")
        }
        assertEquals(3, calls.count { it == "updateEnvironment" })
    }
}
