/*
 * A single logger, created from this object's class, for shared use.
 */
package fleet.language.cpp

import fleet.util.logging.KLoggers

object ClangdActionsLogger {
  val logger = KLoggers.logger(ClangdActionsLogger::class)
}
