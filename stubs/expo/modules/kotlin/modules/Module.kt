/*
 * Stand-in for expo-modules-core's Module: the host sets appContext, builds definition() once and
 * calls its functions by name; sendEvent hands an event to the host's listener.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    var appContext = AppContext()

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>) {
        appContext.eventListener?.invoke(name, body)
    }
}
