package fleet.language.cpp

import noria.model.components.editor.MarkupData

/** A link from a clangd log presentation line to the model line with the same [index]. */
data class ClangdLogHyperlink(val index: Int) : MarkupData
