package fleet.cpp.common

import fleet.api.FileAddress
import fleet.common.document.DocumentEntity

/**
 * Problem id that the Configure… fix is attached to; the test finds its popup by this exact
 * string.
 */
const val clangSmartModeNoCompilationCommandProblemId = "clang/no-compilation-command"

/** A `.clang-format` file of the workspace: the directory it governs and its text. */
class ClangFormatConfigEntity {
  /**
   * Both fields must be set when the entity is created; reading either one before that throws.
   */
  lateinit var directoryAddress: FileAddress
  lateinit var configDocument: DocumentEntity
}

/**
 * The numeric parse error is kept and shown in the message. For example, code 3 gives "Cannot
 * parse .clang-format (error 3)".
 */
class ClangFormatException(val code: Int) : Exception("Cannot parse .clang-format (error $code)")

class ClangPreprocessResult(val ppOutput: String)

/** The clangd log: what the client shows, and line by line the JSON messages behind it. */
class ClangdLogEntity {
  lateinit var presentation: DocumentEntity
  lateinit var model: DocumentEntity
}

interface ClangdService {
  fun preprocess(file: FileAddress): ClangPreprocessResult?
}
