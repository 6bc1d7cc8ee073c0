/*
 * Registers C/C++ support when the plugin loads: one language entity covering three media types,
 * with its detector, parser, indenting, formatting, Enter handlers and peculiarities, followed by
 * the clangd actions and the configure-project fix.
 */
package fleet.language.cpp

import fleet.frontend.language.LanguageEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin

class CppPlugin : Plugin {
  override fun ContributionScope.load() {
    // One ClangFormatIndenter object serves as both the indenter and the formatter.
    val clangFormat = ClangFormatIndenter(contributorScope)
    new(LanguageEntity::class) {
      id = CppLanguageId
      mediaTypes = listOf(CppMediaType, CMediaType, CudaMediaType)
      detector = ::detectCppLanguage
      parser = CppParser
      indenter = clangFormat
      formatter = clangFormat
      enterHandlers = listOf(CppEnterInBracesHandler, CppMultilineCommentHandler())
      peculiarities = CppLangPeculiarities
    }
    registerClangdActions()
    createConfigureProjectFix(contributorScope)
  }
}
