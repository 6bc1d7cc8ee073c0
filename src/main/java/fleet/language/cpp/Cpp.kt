/*
 * Declares the C-family media types and the C/C++ language id, detects C/C++ from file text, and
 * registers a smart-mode problem action. Detection scans up to 200 lines for one starting with
 * "#include", then lexes the whole text and reports C/C++ at the first include or include_next
 * directive token. The registered action opens a help page in a saga on the plugin scope.
 */
package fleet.language.cpp

import andel.text.Text
import com.cpp.lexer.CppLexer
import com.cpp.lexer.CppTokenTypes
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import fleet.cpp.common.clangSmartModeNoCompilationCommandProblemId
import fleet.frontend.language.DetectedLanguage
import fleet.kernel.saga
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.frontend.Availability
import fleet.plugins.smartMode.frontend.SmartModeProblemActionEntity
import fleet.plugins.smartMode.frontend.registerSmartModeProblemAction
import noria.model.ActionId
import noria.windowManagement.extensions.openUrl
import noria.windowManagement.extensions.windowManager

internal val CppMediaType = MediaType("text", "cpp")
internal val CMediaType = MediaType("text", "c")
internal val CudaMediaType = MediaType("text", "cuda")

val CppLanguageId = LanguageId("C/C++")

internal fun detectCppLanguage(fileContents: Text): DetectedLanguage? {
  // a quick textual check on the first lines before running the lexer over the whole text
  val headText = fileContents.lines().take(200)
  // The check is literal, so a file whose only includes are indented or follow other text on their
  // line is never lexed and yields null.
  if (headText.any { it.asCharSequence().startsWith("#include") }) {
    val lexer = CppLexer()
    lexer.start(fileContents.charSequence())
    lexer.advance()
    while (lexer.tokenType != null) {
      val tt = lexer.tokenType
      if (tt == CppTokenTypes.INCLUDE_DIRECTIVE ||
          tt == CppTokenTypes.INCLUDE_NEXT_DIRECTIVE) {
        // Every detected file gets the C++ media type; the C and CUDA types are not produced here.
        return DetectedLanguage(CppMediaType, CppLanguageId)
      }
      lexer.advance()
    }
  }
  return null
}

internal fun ContributionScope.createConfigureProjectFix(pluginScope: PluginScope) {
  val actionImpl = registerSmartModeProblemAction(ActionId("configure-compilation-database"),
                                                  "Configure Compilation Database") { _, _ ->
    pluginScope.saga {
      openUrl(
        windowManager(),
        "https://www.jetbrains.com/help/fleet/getting-started-with-cpp-in-fleet.html#prepare-compdb")
    }
  }

  // Binds the action to the no-compilation-command problem id, shown first (order 0) in the
  // smart-mode popup.
  new(SmartModeProblemActionEntity::class) {
    availability = Availability.SmartModePopup
    order = 0
    title = "Configure…"
    smartModeProblemId = clangSmartModeNoCompilationCommandProblemId
    action = actionImpl
  }
}
