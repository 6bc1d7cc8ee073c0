// Stand-in for the host editor's text operations: replacements all against one base text.
package andel.operation

enum class Sticky { LEFT, RIGHT }

class Replacement(val start: Long, val end: Long, val text: String)

class Operation(val replacements: List<Replacement>) {
  companion object {
    fun empty() = Operation(emptyList())
    fun insertAt(offset: Long, text: String, docLength: Long) = replaceAt(offset, "", text, docLength)
    fun replaceAt(offset: Long, old: String, new: String, docLength: Long) =
      Operation(listOf(Replacement(offset, offset + old.length, new)))
  }
}

operator fun Operation.plus(other: Operation) = Operation(replacements + other.replacements)
fun composeAll(operations: List<Operation>) = Operation(operations.flatMap { it.replacements })
