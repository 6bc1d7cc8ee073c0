/*
 * Drives the C/C++ plugin through a Host: each test writes files into a temporary directory, opens
 * them, and checks language detection, block parsing, clang-format indenting and formatting, Enter
 * handling, preprocessing and the clangd log's links. The host helper runs a test body under
 * runBlocking and closes the Host afterwards. Results are read back from the entity store with
 * byEntityType (notifications, markup, config entities, URLs), so the checks that call single fail
 * on zero or several matches. Files written by one test, such as a `.clang-format`, stay in that
 * instance's directory.
 */
import andel.CapturedOffset
import andel.editor.TransientEditor
import andel.text.Text
import andel.text.TextRange
import com.jetbrains.rhizomedb.byEntityType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.common.document.DocumentEntity
import fleet.cpp.common.ClangFormatConfigEntity
import fleet.cpp.common.ClangdLogEntity
import fleet.cpp.common.clangSmartModeNoCompilationCommandProblemId
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.language.languageOf
import fleet.frontend.notifications.NotificationEntity
import fleet.language.cpp.CppLanguageId
import fleet.language.cpp.createMarkup
import host.Host
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import noria.model.Action
import noria.model.CommonDataKeys
import noria.windowManagement.extensions.UrlEntity

class CppPluginTest {
  /**
   * A new temporary directory for each instance; a `.clang-format` written here applies to the
   * files opened under it, subfolders included.
   */
  private val dir = createTempDirectory("cpp").toFile()

  /**
   * The finally makes close run even when the body throws.
   */
  private fun host(test: suspend Host.() -> Unit) = runBlocking {
    val host = Host(this)
    try { host.test() } finally { host.close() }
  }

  /**
   * Creates parent folders first, so names such as `sub/m.cpp` work, then opens the written file
   * with the host.
   */
  private fun Host.file(text: String, name: String = "x.cpp") = open(File(dir, name).apply { parentFile.mkdirs(); writeText(text) })
  private fun Host.enterAt(text: String, offset: Long) = runBlocking { enter(file(text), offset) }.let {
    StringBuilder(it.document.text.toString()).insert(it.currentCaret.offset.toInt(), '|').toString()
  }
  /**
   * Built directly rather than through ChangeScope.new, so this editor is not added to the entity
   * store.
   */
  private fun editor(document: DocumentEntity) = TransientEditor().apply { this.document = document }
  /**
   * Texts of the editors titled `scratch`, the title openScratchEditor gives; counting them shows
   * whether an action opened a new one.
   */
  private fun Host.scratch() = editors().filter { it.title == "scratch" }.map { it.document.text.toString() }
  /**
   * Prints only nodes that have children, depth first, as TYPE[start,end followed by their nested
   * blocks]; leaf tokens are dropped, and the node it is called on is not printed itself.
   */
  private fun SyntaxNode.blocks(): String = children.filter { it.children.isNotEmpty() }.joinToString("") { "${it.type}[${it.startOffset},${it.endOffset}${it.blocks()}]" }

  /**
   * Expects exactly one log entity after the tool opens, inserts both texts at offset 0, and waits
   * 3.5 s before returning the log for inspection.
   */
  private suspend fun Host.clangdLog(presentation: String, model: String): ClangdLogEntity {
    run("clangd/new-tool", emptyMap())
    val log = byEntityType(ClangdLogEntity::class).single()
    log.presentation.edit(log.presentation.text.insertOperation(0, presentation))
    log.model.edit(log.model.text.insertOperation(0, model))
    delay(3500)
    return log
  }

  @Test fun `loads the language for each media type, its actions and its fix`() = host {
    // One file each for C, CUDA and a C++ header, all of which resolve to the C++ language id.
    for (name in listOf("a.c", "a.cu", "a.hpp")) assertEquals(CppLanguageId, languageOf(file("int x;", name))?.id)
    assertEquals(3, byEntityType(Action::class).count { it.id.id.startsWith("clangd/") })
    assertEquals(listOf("Configure…"), popup(clangSmartModeNoCompilationCommandProblemId).map { it.title })
  }

  @Test fun `detects an include directive, not one inside a comment`() = host {
    assertEquals(CppLanguageId, detect(file("#include <cstdio>\nint x;\n"))?.languageId)
    // `#include` appears here only inside a block comment, so a plain text search would find it,
    // while the expected result is null.
    assertEquals(null, detect(file("/*\n#include <x>\n*/\n")))
  }

  @Test fun `parses braces into nested blocks`() = host {
    val root = parse(file("int f() { if (x) { y(); } }"))
    assertEquals("CPP_FILE", root.type.toString())
    // The outer `{` is at 8 and the text is 27 chars long; the inner block runs from `{` at 17
    // through `}` at 24, so it ends at 25.
    assertEquals("CPP_BLOCK[8,27CPP_BLOCK[17,25]]", root.blocks())
    // Non-brace tokens such as `int` stay leaves directly under the file node.
    assertEquals("IDENTIFIER [0,3)", root.children.first().let { "${it.type} [${it.startOffset},${it.endOffset})" })
    // an unmatched `}` stays a leaf, an unclosed `{` runs to the end
    assertEquals("CPP_BLOCK[2,5]", parse(file("} { a")).blocks())
  }

  @Test fun `indents a blank line with clang-format and the editor settings`() = host {
    // The argument 3 is the blank line counted from 1: the 4 columns of `    if (x)` plus the
    // default indent of 4 give 8. `é` takes two bytes in UTF-8, so byte and char offsets after the
    // comment differ.
    assertEquals(8, indent(file("int main() { // éééé\n    if (x)\n\n}"), 3)?.length)
  }

  @Test fun `indent placeholders`() = host {
    val text = "int f() {\n    if (x) // c\n\n    int a = 1,\n\n        b;\n    g();\n\n    if (x)\n\n    else\n\n}\n" +
               "int h() {\n\n#if X\n#endif\n}\n"
    // after a line comment, `,`, `;`, `if (…)`, `else`, before a `#` line
    assertEquals(listOf(8, 8, 4, 8, 8, 4), listOf(3, 5, 8, 10, 12, 15).map { indent(file(text), it)?.length })
  }

  @Test fun `a parent folder's clang-format wins over the editor settings`() = host {
    File(dir, ".clang-format").writeText("IndentWidth: 3\n")
    // With IndentWidth 3 from the parent folder, the blank line gets 4 + 3 = 7 columns, where the
    // editor default would give 8.
    assertEquals(7, indent(file("int main() {\n    if (x)\n\n}", "sub/m.cpp"), 3)?.length)
    File(dir, "tabs/.clang-format").apply { parentFile.mkdirs() }.writeText("UseTab: Always\nTabWidth: 4\nIndentWidth: 4\n")
    // The nearer `tabs/.clang-format` wins over the root one: 4 columns for the one-tab line plus
    // IndentWidth 4 make 8, written as two tabs because of UseTab: Always.
    assertEquals("\t\t", indent(file("int main() {\n\tif (x)\n\n}", "tabs/t.cpp"), 3))
  }

  @Test fun `formats the document and a range`() = host {
    val whole = file("// é\nint  main( ) {\nreturn 0;}")
    // null formats the whole document.
    format(whole, null)
    assertEquals("// é\nint main() {\n    return 0;\n}", whole.text.toString())
    val range = file("// é\nint main( ) {\nint  a=1;\n  return a;\n}")
    // 19 to 28 is exactly `int  a=1;`, after the 5-char `// é\n` and the 14-char second line; the
    // expected text leaves `main( )` alone but also reindents `return a;` on the next line.
    format(range, TextRange(19, 28))
    assertEquals("// é\nint main( ) {\n    int a = 1;\n    return a;\n}", range.text.toString())
  }

  @Test fun `a broken clang-format is reported once per version and LLVM style is used`() = host {
    File(dir, ".clang-format").writeText("IndentWidth: [oops\n")
    val document = file("int main() {\n    if (x)\n\n}")
    suspend fun notifications() = settle().let { byEntityType(NotificationEntity::class).map { it.title } }
    // LLVM style's IndentWidth of 2 on top of the 4-column `if (x)` gives 6.
    assertEquals(6, indent(document, 3)?.length)
    // A second indent on the same config version adds no notification.
    indent(document, 3)
    assertEquals(listOf("ClangFormat error"), notifications())
    val config = byEntityType(ClangFormatConfigEntity::class).single().configDocument
    // Editing the config document gives it a new version, so the same parse error is reported
    // again.
    config.edit(config.text.insertOperation(0, "# changed\n"))
    indent(document, 3)
    assertEquals(2, notifications().size)
  }

  @Test fun `Enter between braces puts the caret on an indented line between them`() = host {
    // Offset 27 is just after the inner `{` (two 11-char lines, then four spaces); the space
    // between the braces is dropped, the caret line gets 8 columns and `}` moves to its own line
    // at 4.
    assertEquals("void f() {\n    int a;\n    {\n        |\n    }\n}\n", enterAt("void f() {\n    int a;\n    { }\n}\n", 27))
  }

  @Test fun `Enter in a block comment`() = host {
    assertEquals("/**\n * |\n */", enterAt("/**", 3))
    // Offset 10 is the end of ` * abc`, so the new line repeats the ` * ` prefix.
    assertEquals("/**\n * abc\n * |\n */", enterAt("/**\n * abc\n */", 10))
    assertEquals("/* abc\n|\n */", enterAt("/* abc", 6))
    // After a closed comment, Enter only adds a plain newline.
    assertEquals("/* a */\n|", enterAt("/* a */", 7))
  }

  @Test fun `preprocesses a file into a scratch editor, not a document without one`() = host {
    run("clangd/preprocess-file", mapOf(FleetDataKeys.lastEditorEntity to editor(file("#define N 42\nint x = N;\n"))))
    // The macro N is expanded in the text the scratch editor shows.
    assertTrue(scratch().single().contains("int x = 42;"))
    // This document has no file address, so no scratch editor is added and the count stays at 1.
    run("clangd/preprocess-file", mapOf(FleetDataKeys.lastEditorEntity to editor(DocumentEntity(Text.makeText("int y;")))))
    assertEquals(1, scratch().size)
  }

  @Test fun `the clangd log links its arrow lines to the model`() = host {
    // Each link covers the text before its arrow: `initialize ` is [0,11) before `-->` at 11, and
    // `x ` is [15,17) before `<--` at 17.
    val log = clangdLog("initialize -->\nx <-- initialized\n", "{}\n{}\n")
    val links = byEntityType(DocumentMarkupEntity::class).single { it.document == log.presentation }.intervals
    // Offsets 2 and 15 fall inside the links; 20, just past `<--`, hits nothing.
    assertEquals(listOf(0L to 11L, 15L to 17L), listOf(2L, 15L, 20L).flatMap { links.query(it, it) }.map { it.from to it.to })
  }

  /**
   * Needs no Host, since createMarkup only takes two line lists.
   */
  @Test fun `markup leaves an arrow at column 0 unlinked and prefers the in-arrow`() {
    val text = Text.makeText("--> a\nb <-- c --> d\n")
    val links = createMarkup(text.lines(), text.lines())
    assertEquals(listOf(6L to 14L), (0L..20L).flatMap { links.query(it, it) }.map { it.from to it.to }.distinct())
  }

  @Test fun `Follow Link opens the linked model line as pretty JSON, only in a clangd log`() = host {
    val log = clangdLog("initialize -->\nx <-- initialized\n", "{\"method\":\"initialize\",\"id\":1}\n{\"result\":{}}\n")
    val logEditor = editors().single { it.document == log.presentation }
    run("clangd/follow-log-hyperlink", mapOf(FleetDataKeys.editorEntity to logEditor, CommonDataKeys.targetOffset to CapturedOffset(15)))
    assertEquals(listOf("{\n  \"result\": {}\n}"), scratch())
    // In an ordinary source editor the action returns false.
    assertFalse(run("clangd/follow-log-hyperlink", mapOf(FleetDataKeys.editorEntity to editor(file("int x;")), CommonDataKeys.targetOffset to CapturedOffset(0))))
  }

  @Test fun `the configure fix opens the help page`() = host {
    run(popup(clangSmartModeNoCompilationCommandProblemId).first().action.id.id, emptyMap())
    // Exactly one URL entity must exist, and only its anchor is checked.
    assertTrue(byEntityType(UrlEntity::class).single().url.endsWith("#prepare-compdb"))
  }
}
