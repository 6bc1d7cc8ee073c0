// Stand-in for the host editor: loads the plug-in, opens a file, runs one command from the command line, prints what it shows.
package host

import andel.CapturedOffset
import andel.CapturedTextRange
import andel.editor.CaretPosition
import andel.editor.TransientEditor
import andel.editor.moveCarets
import andel.operation.composeAll
import andel.text.Text
import andel.text.TextRange
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.common.document.DocumentEntity
import fleet.cpp.common.ClangFormatConfigEntity
import fleet.cpp.common.ClangPreprocessResult
import fleet.cpp.common.ClangdLogEntity
import fleet.cpp.common.ClangdService
import fleet.cpp.common.clangSmartModeNoCompilationCommandProblemId
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.editorconfig.TypingSettings
import fleet.frontend.editor.editorconfig.editorConfig
import fleet.frontend.lang.IndentingMode
import fleet.frontend.language.LanguageEntity
import fleet.frontend.language.languageOf
import fleet.frontend.notifications.NotificationEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.language.cpp.ClangFormatIndenter
import fleet.language.cpp.CppPlugin
import fleet.plugins.smartMode.frontend.Availability
import fleet.plugins.smartMode.frontend.SmartModeProblemActionEntity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import noria.model.Action
import noria.model.CommonDataKeys
import noria.model.DataKey
import noria.windowManagement.extensions.UrlEntity

/** The workspace's preprocessing service: Debian's clang -E. */
class ClangPreprocessService : ClangdService {
  override fun preprocess(file: FileAddress): ClangPreprocessResult? {
    val process = ProcessBuilder("clang", "-E", file.path).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val output = process.inputStream.readBytes().decodeToString()
    return if (process.waitFor() == 0) ClangPreprocessResult(output) else null
  }
}

class Host(scope: CoroutineScope) {
  private val sagas = Job(scope.coroutineContext.job)
  private val ui = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext.job))
  val window = "main window"

  init {
    DbContext.threadBound = DbContext(Db())
    DbContext.threadBound.impl.entities += ClangPreprocessService()
    with(CppPlugin()) { ContributionScope(PluginScope(CoroutineScope(scope.coroutineContext + sagas))).load() }
  }

  /** Opens a file, registering each `.clang-format` of its parent directories as the workspace does. */
  fun open(file: File): DocumentEntity {
    val path = file.absoluteFile
    generateSequence(path.parentFile) { it.parentFile }.map { File(it, ".clang-format") }.filter { it.isFile }.forEach { config ->
      if (lookupOne(ClangFormatConfigEntity::directoryAddress, FileAddress(config.parent)) == null) change {
        new(ClangFormatConfigEntity::class) {
          directoryAddress = FileAddress(config.parent)
          configDocument = DocumentEntity(Text.makeText(config.readText()))
        }
      }
    }
    return DocumentEntity(Text.makeText(path.readText()), FileAddress(path.path))
  }

  private fun language(document: DocumentEntity) = requireNotNull(languageOf(document)) { "no language for the document" }

  fun detect(document: DocumentEntity) = byEntityType(LanguageEntity::class).firstNotNullOfOrNull { it.detector(document.text) }

  fun parse(document: DocumentEntity) = language(document).parser.parse(document.text.charSequence())

  /** The indent of the 1-based [line]. */
  fun indent(document: DocumentEntity, line: Int) = language(document).indenter!!.indent(
    document.text.lines()[line - 1].fromChar, parse(document), document.text, document.address,
    TypingSettings.withDbSettings(document.editorConfig), IndentingMode.ADJUST_ON_ENTER)?.indent

  /** Formats the whole document, or only [range] through the range formatter. */
  suspend fun format(document: DocumentEntity, range: TextRange?) {
    val formatter = language(document).formatter!!
    if (range == null) {
      val ops = formatter.reformatDocument(document, listOf(TextRange(0, document.text.charsCount())))
      document.edit(composeAll(ops.map { document.text.replaceOperation(it.start, it.end, it.text) }))
    }
    else (formatter as ClangFormatIndenter).formatRanges(document, listOf(CapturedTextRange(range)))?.let { document.edit(it.operation) }
  }

  /** Presses Enter at [offset]: the handlers' preprocess, the newline, their postprocess. */
  suspend fun enter(document: DocumentEntity, offset: Long): TransientEditor {
    val editor = TransientEditor().apply { this.document = document }
    val handlers = language(document).enterHandlers
    editor.moveCarets(listOf(editor.currentCaret.move(CaretPosition(offset))))
    handlers.forEach { it.preprocessEnter(editor) }
    document.edit(document.text.insertOperation(editor.currentCaret.offset, "\n"))
    editor.moveCarets(listOf(editor.currentCaret.move(CaretPosition(editor.currentCaret.offset + 1))))
    handlers.forEach { it.postProcessEnter(editor) }
    return editor
  }

  suspend fun run(id: String, data: Map<DataKey<*>, Any?>) =
    byEntityType(Action::class).first { it.id.id == id }.perform(data + (FleetDataKeys.window to window), ui).also { settle() }

  /** The smart-mode popup of a problem: its fixes in order. */
  fun popup(problemId: String) = byEntityType(SmartModeProblemActionEntity::class)
    .filter { it.smartModeProblemId == problemId && it.availability == Availability.SmartModePopup }.sortedBy { it.order }

  suspend fun settle() {
    yield()
    sagas.children.toList().joinAll()
  }

  fun editors() = byEntityType(TransientEditor::class)

  fun shown() = DbContext.threadBound.impl.entities.mapNotNull {
    when (it) {
      is NotificationEntity -> "notification ${it.title}: ${it.message}"
      is UrlEntity -> "open ${it.url}"
      is TransientEditor -> "editor ${it.title}:\n${it.document.text}"
      else -> null
    }
  }

  fun close() {
    sagas.cancel()
    ui.cancel()
  }
}

private fun SyntaxNode.print(depth: Int) {
  println("  ".repeat(depth) + "$type [$startOffset, $endOffset)")
  children.forEach { it.print(depth + 1) }
}

fun main(args: Array<String>) = runBlocking {
  val host = Host(this)
  fun file() = host.open(File(args[1]))
  when (args.getOrNull(0)) {
    "detect" -> println(host.detect(file())?.let { "${it.languageId.id} ${it.mediaType.type}/${it.mediaType.subtype}" } ?: "none")
    "parse" -> host.parse(file()).print(0)
    "indent" -> println(host.indent(file(), args[2].toInt())?.let { "${it.count { c -> c == '\t' }} tabs, ${it.count { c -> c == ' ' }} spaces" } ?: "none")
    "format" -> file().let { host.format(it, args.getOrNull(3)?.let { to -> TextRange(args[2].toLong(), to.toLong()) }); println(it.text) }
    "enter" -> host.enter(file(), args[2].toLong()).let { println(StringBuilder(it.document.text.toString()).insert(it.currentCaret.offset.toInt(), '|')) }
    "preprocess" -> host.run("clangd/preprocess-file", mapOf(FleetDataKeys.lastEditorEntity to TransientEditor().apply { document = file() }))
    "log" -> {
      host.run("clangd/new-tool", emptyMap())
      val log = byEntityType(ClangdLogEntity::class).first()
      for ((document, text) in listOf(log.presentation to args[1], log.model to args[2])) document.edit(document.text.insertOperation(0, File(text).readText()))
      delay(3500)
      host.run("clangd/follow-log-hyperlink", mapOf(FleetDataKeys.editorEntity to host.editors().first { it.document == log.presentation },
                                                  CommonDataKeys.targetOffset to CapturedOffset(args[3].toLong())))
    }
    "configure" -> host.popup(clangSmartModeNoCompilationCommandProblemId).onEach { println("popup: ${it.title}") }.first().action.let {
      host.run(it.id.id, emptyMap())
    }
    else -> println("usage: detect|parse|indent|format|enter|preprocess FILE [LINE|OFFSET|FROM TO], log PRES MODEL OFFSET, configure")
  }
  host.settle()
  host.shown().forEach(::println)
  host.close()
}
