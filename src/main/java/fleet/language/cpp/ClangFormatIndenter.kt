/*
 * Computes C/C++ line indentation and range formatting by running clang-format's reformat on a
 * slice of the document, from 100 lines before the target to 50 lines after it. The style starts
 * from LLVM. It then takes the ClangFormatConfigEntity of the nearest ancestor directory, or, if
 * there is none, the editorconfig tab and indent settings. Blank-line keeping, no column limit and
 * no include sorting are always applied. For indentation, a placeholder is spliced onto a blank or
 * ')'-led line, and the indent is read from the whitespace clang-format proposes before it. For
 * range formatting, char ranges become UTF-8 byte ranges, and the byte replacements are mapped
 * back to char offsets.
 */
package fleet.language.cpp

import andel.CapturedTextRange
import andel.operation.composeAll
import andel.rebase
import andel.text.Text
import andel.text.TextLine
import andel.text.TextLines
import andel.text.TextRange

import com.jetbrains.rhizomedb.lookupOne

import fleet.api.FileAddress
import fleet.api.parent
import fleet.api.workspace.document.VersionedOperation
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.common.code.formatter.RangeFormatter
import fleet.common.document.DocumentEntity
import fleet.common.document.asDocument
import fleet.common.document.locationFileAddress
import fleet.common.document.timestamp
import fleet.cpp.common.ClangFormatConfigEntity
import fleet.cpp.common.ClangFormatException
import fleet.frontend.editor.editorconfig.EditorConfigs
import fleet.frontend.editor.editorconfig.TypingSettings
import fleet.frontend.editor.editorconfig.editorConfig
import fleet.frontend.editor.editorconfig.indentSize
import fleet.frontend.editor.editorconfig.isTabIndent
import fleet.frontend.editor.editorconfig.tabWidth
import fleet.frontend.lang.Indent
import fleet.frontend.lang.Indenter
import fleet.frontend.lang.IndentingMode
import fleet.frontend.lang.ThirdPartyLocalFormatter
import fleet.frontend.notifications.createErrorNotification
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.util.logging.KLoggers

import org.clang.format.FormatGlobals.getLLVMStyle
import org.clang.format.FormatGlobals.parseConfiguration
import org.clang.format.FormatGlobals.reformat
import org.clang.format.FormatStyle
import org.clang.tooling.core.Range
import org.llvm.adt.StringRef
import org.llvm.adt.aliases.ArrayRef

class ClangFormatIndenter(
  val scope: PluginScope
) : RangeFormatter(), Indenter, ThirdPartyLocalFormatter {
  /**
   * Timestamp of the config document whose parse error was last reported, so an unchanged broken
   * config notifies only once; -1 means no error has been reported yet.
   */
  private var lastErrorDocumentTimestamp: Long = -1L

  /**
   * Returns "///" or "//" if the line contains one, else "". "///" is tried first because
   * lastIndexOf("//") would also match inside it.
   */
  private fun getCommentMarker(line: String): String {
    val markers = listOf("///", "//")
    for (marker in markers) {
      val index = line.lastIndexOf(marker)
      if (index != -1) {
        return line.substring(index, index + marker.length)
      }
    }

    return ""
  }

  /**
   * Takes text whose final ')' was already removed and scans backwards, counting parens, to the
   * matching '('. It returns the trimmed text before that paren, or "" if no match exists. For
   * example, "if (a(b)" yields "if".
   */
  private fun beforeMatchingOpeningParen(text: String): String {
    var parenCount = 1
    var index = text.length - 1
    while (parenCount > 0 && index >= 0) {
      if (text[index] == '(') parenCount--
      else if (text[index] == ')') parenCount++

      index--
    }

    if (parenCount == 0) {
      return text.substring(0, index + 1).trimEnd()
    }

    return ""
  }

  private fun endsWithIfOrLoopKeyword(text: String) = text.endsWith("if") || text.endsWith("for") || text.endsWith("while")

  private fun endsWithElseOrBlockBeginKeyword(text: String) = text.endsWith("else") || text.endsWith("do")


  /**
   * offset is a line start. The chosen placeholder gives clang-format a token on the empty line,
   * so it has something to indent; the order of the checks decides which context wins.
   */
  private fun pickPlaceholder(text: CharSequence, offset: Int): String {
    var prevLine = ""
    if (offset > 1) {
      // Searching back from offset - 2 skips the newline that ends the previous line. If no
      // earlier newline exists, the result is -1, so the previous line starts at 0.
      val prevLineStart = text.lastIndexOf('\n', offset - 2)
      prevLine = text.subSequence(prevLineStart + 1, offset - 1).toString()
    }

    val commentMarker = getCommentMarker(prevLine)

    if (commentMarker.isNotEmpty()) {
      // the previous line contains a line comment: use a bare identifier
      return "ident"
    }

    // trimEnd drops the newline and any blank lines, so the last code character before this line
    // decides the case.
    val frontText = text.subSequence(0, offset).toString().trimEnd()

    if (frontText.endsWith(",")) {
      return "ident,"
    }

    if (frontText.endsWith(";")) {
      return "ident;"
    }

    var nextLine = ""
    // Because offset is a line start, the first newline found ends the current line. nextLine is
    // therefore the following line, and it stays "" when that line has no newline after it.
    val nextLineStart = text.indexOf('\n', offset)
    if (nextLineStart >= 0) {
      val nextLineEnd = text.indexOf('\n', nextLineStart + 1)
      if (nextLineEnd >= 0) {
        nextLine = text.subSequence(nextLineStart + 1, nextLineEnd).toString()
      }
    }

    if (nextLine.trimStart().startsWith("#")) {
      return "/**/\nident;"
    }

    return if (if (frontText.endsWith(")")) {
        endsWithIfOrLoopKeyword(beforeMatchingOpeningParen(frontText.substring(0, frontText.length - 1)))
      }
      else {
        endsWithElseOrBlockBeginKeyword(frontText)
      }) ";" else "/**/"
  }

  /**
   * Walks from the file's parent directory up to the root. The first directory with a config
   * entity wins, and its text is returned as UTF-8 bytes with a trailing zero byte, together with
   * the config document timestamp. Returns null if no ancestor has a config.
   */
  private fun getStyleText(path: FileAddress): Pair<ByteArray, Long>? {
    var dir = path.parent()
    while (dir != null) {
      val config = lookupOne(ClangFormatConfigEntity::directoryAddress, dir)
      if (config != null) {
        val configDocument = config.configDocument
        val text = configDocument.text.substring(0, configDocument.text.charsCount()).toByteArray()
        // `to` binds looser than `+`, so the zero byte is appended to the text before the pair is
        // formed.
        return text + byteArrayOf(0x00) to configDocument.timestamp
      }
      dir = dir.parent()
    }
    return null
  }

  /**
   * With a null path, only the LLVM defaults and the fixed overrides below apply.
   */
  private fun getStyleForFile(path: FileAddress?, editorConfig: EditorConfigs): FormatStyle {
    val style = getLLVMStyle()
    if (path != null) {
      val configBytesAndTimestamp = getStyleText(path)
      if (configBytesAndTimestamp != null) {
        val (configBytes, timestamp) = configBytesAndTimestamp
        try {
          val err = parseConfiguration(StringRef(configBytes), style)
          if (err.value() != 0/*clang::notAnError()*/) {
            throw ClangFormatException(err.value())
          }
        }
        catch (e: ClangFormatException) {
          // The warning and notification run asynchronously in a saga. Formatting continues with
          // the style as parseConfiguration left it.
          if (lastErrorDocumentTimestamp != timestamp) {
            lastErrorDocumentTimestamp = timestamp
            scope.saga {
              KLoggers.logger(ClangFormatIndenter::class).warn { "ClangFormat error occurred: ${e.message}" }
              change {
                createErrorNotification("${e.message}!\nTry simplifying .clang-format, we might lack support for new ClangFormat features",
                                        "ClangFormat error")
              }
            }
          }
        }
      }
      else {
        // The editorconfig settings apply only when no config entity is found.
        if (editorConfig.isTabIndent(path)) {
          style.UseTab = FormatStyle.UseTabStyle.UT_Always
          style.TabWidth = editorConfig.tabWidth(path)
        }
        else {
          style.UseTab = FormatStyle.UseTabStyle.UT_Never
          style.IndentWidth = editorConfig.indentSize(path)
        }
      }
    }

    // keep blank lines, disable line wrapping and include sorting
    style.MaxEmptyLinesToKeep = 1000
    style.KeepEmptyLinesAtTheStartOfBlocks = true
    style.ColumnLimit = 0

    style.SortIncludes = false

    return style
  }

  /**
   * Any offset in the line works, because the line start is used. Returns null when clang-format
   * proposes no line break before the line.
   */
  override fun indent(rawOffset: Long, root: SyntaxNode, text: Text, path: FileAddress?, settings: TypingSettings, mode: IndentingMode): Indent? {
    val currentLine: TextLine = text.lineAtCharOffset(rawOffset)
    val offset = currentLine.fromChar
    val style = getStyleForFile(path, settings.editorConfigs)

    val lineText = currentLine.asCharSequence()
    // A line starting with ')' also gets a placeholder, which is inserted in front of the ')'.
    val addEmptyLinePlaceholder = lineText.trim().isEmpty() || lineText.trim().startsWith(')')
    val placeHolder = if (addEmptyLinePlaceholder) pickPlaceholder(text.charSequence(), offset.toInt()) else ""

    val (cutFrom, cutTo) = pickDocumentSlice(text.lines(), offset, offset)

    // The range covers one char at the line start inside the slice, so clang-format only reformats
    // around the new line. reformat counts UTF-8 bytes, so the line start is the byte length before it.
    val lineStart = text.charSequence(cutFrom, offset).toString().encodeToByteArray().size
    val ranges = arrayOf(Range(lineStart, 1))

    val newlineReplacement = reformat(
      style,
      StringRef(encodeToUtf8WithZeroEnding(text.charSequence(cutFrom, offset), placeHolder, text.charSequence(offset, cutTo))),
      ArrayRef(ranges, false)
    ).firstOrNull {
      // The whitespace run before the line starts on the previous line's end, below lineStart. Its
      // replacement begins with the line break, followed by the new indentation.
      it.offset < lineStart && it.replacementText.startswith("\n")
    }
    // Leading newlines are stripped, then the whitespace prefix length is measured as the size
    // minus the ltrimmed size. For example, "\n\n    " gives "    ". The prefix is ASCII, so its
    // byte count equals its char count for take.
    val indent = newlineReplacement?.let { replacement ->
      replacement.replacementText.ltrim(StringRef("\n")).let { it.toJavaString().take(it.size - it.ltrim().size) }
    }
    return indent?.let(::Indent)
  }

  @Suppress("unused")
  suspend fun formatRanges(document: DocumentEntity,
                           ranges: List<CapturedTextRange>): VersionedOperation? {
    // Same pipeline as reformatDocument, except the captured ranges are first rebased onto the
    // current document. The replacements are composed into one operation stamped with the document
    // timestamp.
    require(ranges.isNotEmpty())

    val lines = document.text.lines()
    val style = getStyleForFile(document.locationFileAddress, document.editorConfig)
    val sortedTextRanges = ranges.map { it.rebase(document.asDocument()) }.sortedBy { it.start }
    val (sliceStart, sliceEnd) = pickDocumentSlice(lines, sortedTextRanges.first().start, sortedTextRanges.last().end)

    val sliceText = document.text.charSequence(sliceStart, sliceEnd)
    val byteOffsets = byteOffsets(sliceText)
    val rangesArray = sortedTextRanges
      .map { byteOffsets.range(it.start - sliceStart, it.end - sliceStart) }
      .toTypedArray()
    val replacements = reformat(
      style,
      StringRef(encodeToUtf8WithZeroEnding(sliceText)),
      ArrayRef(rangesArray, false)
    )

    val ops = replacements.map { replacement ->
      val start = byteOffsets.binarySearch(replacement.offset) + sliceStart
      val end = byteOffsets.binarySearch(replacement.offset + replacement.length) + sliceStart
      val newText = replacement.replacementText.toJavaString()
      document.text.replaceOperation(start, end, newText)
    }
    return VersionedOperation(document.timestamp, composeAll(ops))
  }

  override fun reformatDocument(document: DocumentEntity,
                                sortedTextRanges: List<TextRange>): List<ThirdPartyLocalFormatter.ReplaceOp> {
    // Ranges must be sorted by start; the slice spans from the first start to the last end.
    require(sortedTextRanges.isNotEmpty())

    val lines = document.text.lines()
    val style = getStyleForFile(document.locationFileAddress, document.editorConfig)
    val (sliceStart, sliceEnd) = pickDocumentSlice(lines, sortedTextRanges.first().start, sortedTextRanges.last().end)

    val sliceText = document.text.charSequence(sliceStart, sliceEnd)
    val byteOffsets = byteOffsets(sliceText)
    // Char ranges relative to the slice become byte ranges. For the slice "é=1;", byteOffsets is
    // [0,2,3,4,5], so chars 1..4 become Range(2, 3).
    val ranges = sortedTextRanges
      .map { byteOffsets.range(it.start - sliceStart, it.end - sliceStart) }
      .toTypedArray()
    val replacements = reformat(
      style,
      StringRef(encodeToUtf8WithZeroEnding(sliceText)),
      ArrayRef(ranges, false)
    )

    // byteOffsets strictly increases, because each char adds at least one byte. binarySearch
    // therefore returns the char index at that byte offset, which sliceStart shifts to a document
    // offset. With the example above, byte 2 maps to sliceStart + 1.
    return replacements.map { replacement ->
      val start = byteOffsets.binarySearch(replacement.offset) + sliceStart
      val end = byteOffsets.binarySearch(replacement.offset + replacement.length) + sliceStart
      val newText = replacement.replacementText.toJavaString()
      ThirdPartyLocalFormatter.ReplaceOp(start, end, newText)
    }
  }

  private fun pickDocumentSlice(lines: TextLines,
                                rangeStart: Long,
                                rangeEnd: Long): TextRange {
    val lineNumberWithStart = lines.offsetToLineNumber(rangeStart)
    val firstLineNumber = (lineNumberWithStart - 100).coerceAtLeast(0)

    val lineNumberWithEnd = lines.offsetToLineNumber(rangeEnd)
    val lastLineNumber = (lineNumberWithEnd + 50).coerceAtMost(lines.last().lineNumber)

    return TextRange(
      lines[firstLineNumber].fromChar,
      lines[lastLineNumber].toCharIncludingSeparator
    )
  }

  private fun encodeToUtf8WithZeroEnding(vararg strings: CharSequence): ByteArray {
    val sb = StringBuilder()
    for (item in strings) sb.append(item)
    // reformat takes and gives offsets in these UTF-8 bytes; byteOffsets maps chars to them.
    sb.append('\u0000')
    return sb.toString().encodeToByteArray()
  }

  /** The UTF-8 byte offset of each char offset of [text], up to its end; a surrogate pair counts 2 + 2. */
  private fun byteOffsets(text: CharSequence) = IntArray(text.length + 1).also { offsets ->
    text.forEachIndexed { i, c -> offsets[i + 1] = offsets[i] + if (c < '\u0080') 1 else if (c < '\u0800' || c.isSurrogate()) 2 else 3 }
  }

  /**
   * from and to are char offsets into the slice. The result is a byte start and a byte length.
   */
  private fun IntArray.range(from: Long, to: Long) = Range(this[from.toInt()], this[to.toInt()] - this[from.toInt()])
}
