// Stand-in for the host's window manager: an opened URL is recorded for the runner to print (no browser here).
package noria.windowManagement.extensions

import fleet.kernel.change

class UrlEntity {
  lateinit var url: String
}

object WindowManager

fun windowManager() = WindowManager

fun openUrl(windowManager: WindowManager, url: String) = change {
  new(UrlEntity::class) { this.url = url }
}
