// Stand-in for clang's tooling ranges and replacements (byte offsets).
package org.clang.tooling.core

import org.llvm.adt.StringRef

class Range(val offset: Int, val length: Int)
class Replacement(val offset: Int, val length: Int, val replacementText: StringRef)
