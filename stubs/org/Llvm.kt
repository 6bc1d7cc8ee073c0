// Stand-in for LLVM's string reference; a byte buffer's closing NUL is dropped.
package org.llvm.adt

class StringRef(private val s: String) {
  constructor(bytes: ByteArray) : this(bytes.decodeToString().removeSuffix("\u0000"))

  /**
   * Counts UTF-16 chars, where LLVM's StringRef size counts bytes.
   */
  val size get() = s.length
  fun startswith(prefix: String) = s.startsWith(prefix)
  fun ltrim(chars: StringRef) = StringRef(s.trimStart { it in chars.s })
  fun ltrim() = StringRef(s.trimStart())
  fun toJavaString() = s
}
