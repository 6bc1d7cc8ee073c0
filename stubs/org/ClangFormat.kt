// Stand-in for the clang-format library binding: the work is done by Debian's clang-format.
package org.clang.format

import java.io.File
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.clang.tooling.core.Range
import org.clang.tooling.core.Replacement
import org.llvm.adt.StringRef
import org.llvm.adt.aliases.ArrayRef
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** Unset fields (null) leave the kept config, else LLVM style, as it is. */
class FormatStyle {
  /**
   * Two of clang-format's UseTab modes only; ForIndentation and the other modes are missing here.
   */
  enum class UseTabStyle { UT_Never, UT_Always }

  var UseTab: UseTabStyle? = null
  var TabWidth: Int? = null
  var IndentWidth: Int? = null
  var MaxEmptyLinesToKeep: Int? = null
  var KeepEmptyLinesAtTheStartOfBlocks: Boolean? = null
  var ColumnLimit: Int? = null
  var SortIncludes: Boolean? = null
  internal var config: String? = null

  internal fun yaml(): String {
    val set = mapOf("UseTab" to UseTab?.name?.removePrefix("UT_"), "TabWidth" to TabWidth, "IndentWidth" to IndentWidth,
                    "MaxEmptyLinesToKeep" to MaxEmptyLinesToKeep, "KeepEmptyLinesAtTheStartOfBlocks" to KeepEmptyLinesAtTheStartOfBlocks,
                    "ColumnLimit" to ColumnLimit, "SortIncludes" to SortIncludes?.let { if (it) "CaseSensitive" else "Never" })
      .filterValues { it != null }
    val base = (config ?: "BasedOnStyle: LLVM").lines().filter { line ->
      line != "---" && line != "..." && set.keys.none { line.startsWith("$it:") }
    }
    return (base + set.map { (key, value) -> "$key: $value" }).joinToString("\n")
  }
}

class ParseError(private val code: Int) {
  fun value() = code
}

object FormatGlobals {
  /**
   * All fields are null here, while clang-format's getLLVMStyle fills every option with its LLVM
   * value.
   */
  fun getLLVMStyle() = FormatStyle()

  /** Checks the config with clang-format and keeps what it makes of it; a non-zero value is an error. */
  fun parseConfiguration(text: StringRef, style: FormatStyle): ParseError {
    val (code, config) = clangFormat("", "--dump-config", "--style=file:${styleFile(text.toJavaString())}")
    // Fields stay null; only the dumped text is kept, while clang-format's parseConfiguration sets
    // the parsed options on them.
    if (code == 0) style.config = config
    return ParseError(code)
  }

  fun reformat(style: FormatStyle, code: StringRef, ranges: ArrayRef<Range>): List<Replacement> {
    val rangeArgs = ranges.array.flatMap { listOf("--offset=${it.offset}", "--length=${it.length}") }
    val (_, xml) = clangFormat(code.toJavaString(), "--output-replacements-xml", "--style=file:${styleFile(style.yaml())}", *rangeArgs.toTypedArray())
    val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml))).getElementsByTagName("replacement")
    return (0 until nodes.length).map { nodes.item(it) as Element }.map {
      Replacement(it.getAttribute("offset").toInt(), it.getAttribute("length").toInt(), StringRef(it.textContent))
    }
  }

  private fun styleFile(yaml: String) = File.createTempFile("style", ".clang-format").apply { deleteOnExit(); writeText(yaml) }.path

  private fun clangFormat(input: String, vararg args: String): Pair<Int, String> {
    val process = ProcessBuilder("clang-format", *args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    process.outputStream.use { it.write(input.toByteArray()) }
    val output = process.inputStream.readBytes().decodeToString()
    return process.waitFor() to output
  }
}
