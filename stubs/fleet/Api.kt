// Stand-in for the host's file addresses.
package fleet.api

import java.io.File

data class FileAddress(val path: String)

fun FileAddress.parent() = File(path).parent?.let(::FileAddress)
