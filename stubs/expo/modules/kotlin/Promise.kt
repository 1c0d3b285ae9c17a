/*
 * Stand-in for expo-modules-core's Promise (the npm package builds only with Gradle and React
 * Native). The host hands one to each async call; the module settles it once.
 */
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, cause: Throwable?)
}

/** The host's side of a call: keeps what the module settled the promise with. */
class HostPromise : Promise {
    var settled = false
    var value: Any? = null
    var errorCode: String? = null

    override fun resolve(value: Any?) { settled = true; this.value = value }

    override fun reject(code: String, message: String?, cause: Throwable?) { settled = true; errorCode = code }

    override fun toString() = if (!settled) "(pendiente)" else errorCode?.let { "rechazada $it" } ?: "$value"
}
