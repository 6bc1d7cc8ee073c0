// Stand-in for the host's token types.
package fleet.com.intellij.psi

open class IElementType(val name: String) {
  override fun toString() = name
}

object TokenType {
  val WHITE_SPACE = IElementType("WHITE_SPACE")
}
