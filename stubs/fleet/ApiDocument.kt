// Stand-in for the host's document vocabulary.
package fleet.api.workspace.document

import andel.operation.Operation

data class MediaType(val type: String, val subtype: String)
data class LanguageId(val id: String)
class VersionedOperation(val timestamp: Long, val operation: Operation)
