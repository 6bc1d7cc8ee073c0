// Stand-in for the host's syntax tree.
package fleet.com.jetbrains.lang.syntax

import fleet.com.intellij.psi.IElementType

class SyntaxNode(val type: IElementType, val startOffset: Long, val endOffset: Long, val text: String, val children: List<SyntaxNode>) {
  var parent: SyntaxNode? = null

  init {
    children.forEach { it.parent = this }
  }
}

val SyntaxNode.length get() = endOffset - startOffset

private fun SyntaxNode.leaves(): List<SyntaxNode> = if (children.isEmpty()) listOf(this) else children.flatMap { it.leaves() }

private val SyntaxNode.root get() = generateSequence(this) { it.parent }.last()

@JvmName("leafAt")
fun leafByOffset(root: SyntaxNode, offset: Long) = root.leafByOffset(offset)

fun SyntaxNode.leafByOffset(offset: Long) = leaves().firstOrNull { offset >= it.startOffset && offset < it.endOffset }

/** The leaves before this node, nearest first. */
fun SyntaxNode.sequenceLeft(inclusive: Boolean) =
  root.leaves().asReversed().asSequence().filter { it.endOffset <= startOffset || inclusive && it === this }

fun SyntaxNode.sequenceRight(inclusive: Boolean) =
  root.leaves().asSequence().filter { it.startOffset >= endOffset || inclusive && it === this }
