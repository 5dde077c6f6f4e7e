/*
 * Wraps one Rhino JavaScript context and its scope of standard objects. The context is entered
 * when the object is built, scripts are evaluated against the scope, and close() exits the
 * context. Rhino binds a context to the thread that entered it, so all calls must run on that
 * thread.
 */
package com.welredor.android.engine

import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

internal class RhinoEngineImplementation : EngineImplementation {

    private var engine: JsEngine? = createEngine()

    override fun setCallbacks(onStateChange: (String) -> Unit, onErrors: (String) -> Unit) {
        val engine = engine ?: error("Engine is closed")

        val bridge = object : EngineCallbackInterface {
            override fun state_change(updatedQueries: String) {
                onStateChange.invoke(updatedQueries)
            }

            override fun errors(errors: String) {
                onErrors.invoke(errors)
            }
        }

        // Scripts reach the lambdas by calling SDK.state_change and SDK.errors, so those method
        // names must stay as written.
        val hostMirror = Context.javaToJS(bridge, engine.scope)
        ScriptableObject.putProperty(engine.scope, "SDK", hostMirror)
    }

    override fun evaluate(script: String): Any {
        val engine = engine ?: error("Engine is closed?")
        // A null result becomes Unit, so the return value is never null.
        return engine.context.evaluateString(engine.scope, script, "<script>", 1, null)
                ?: Unit
    }

    override fun close() {
        // The null check stops a second close() from calling Context.exit() again.
        if (engine != null) Context.exit()
        engine = null
    }

    private fun createEngine(): JsEngine {
        val cx = Context.enter()
        // Level -1 makes Rhino interpret scripts instead of compiling them to JVM bytecode, which
        // Android cannot load at runtime.
        cx.optimizationLevel = -1
        cx.languageVersion = Context.VERSION_1_8

        val scope = cx.initStandardObjects()
        return JsEngine(cx, scope)
    }

    private data class JsEngine(
        val context: Context,
        val scope: ScriptableObject
    )

    interface EngineCallbackInterface {
        fun state_change(updatedQueries: String)
        fun errors(errors: String)
    }
}
