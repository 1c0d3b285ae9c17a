/*
 * Stand-in for expo-modules-core's module definition DSL: Name, Events, AsyncFunction with a
 * trailing Promise after up to two arguments, and OnActivityResult. ModuleDefinitionData is what
 * the host drives: it calls a function by name and hands activity results in.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    private val functions: Map<String, (List<Any?>, Promise) -> Unit>,
    private val activityResultListeners: List<(Activity, OnActivityResultPayload) -> Unit>
) {
    /** Calls the async function declared under [function]; the arguments must match its types. */
    fun callAsync(function: String, args: List<Any?>, promise: Promise) {
        val body = functions[function] ?: throw IllegalArgumentException("Función desconocida: $function")
        body(args, promise)
    }

    fun onActivityResult(activity: Activity, payload: OnActivityResultPayload) {
        activityResultListeners.forEach { it(activity, payload) }
    }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    private var name = ""
    private val events = mutableListOf<String>()
    private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
    private val activityResultListeners = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

    fun Name(name: String) { this.name = name }

    fun Events(vararg names: String) { events += names }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        functions[name] = { _, promise -> body(promise) }
    }

    fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as P0, promise) }
    }

    fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, promise) }
    }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
        activityResultListeners += body
    }

    fun build() = ModuleDefinitionData(name, events, functions, activityResultListeners)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
