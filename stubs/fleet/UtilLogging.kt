// Stand-in for the host's logger: warnings go to stderr.
package fleet.util.logging

import kotlin.reflect.KClass

class Logger(private val name: String) {
  fun warn(message: String) = System.err.println("WARN $name: $message")
  fun warn(message: () -> String) = warn(message())
}

object KLoggers {
  fun logger(c: KClass<*>) = Logger(c.java.simpleName)
}
