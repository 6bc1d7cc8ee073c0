/*
 * Declares C++ editing traits: indentation-independent element types, reindent on paste, no AST
 * indenter.
 */
package fleet.language.cpp

import fleet.frontend.lang.LangPeculiarities

object CppLangPeculiarities : LangPeculiarities {
  override fun elementTypeDependsOnIndentation(): Boolean = false
  override fun mayReindentOnPaste(): Boolean = true
  override fun allowsASTIndenter(): Boolean = false
}
