// Stand-in for the host's language registry: a language is an entity; a document's is found by media type, else by detector.
package fleet.frontend.language

import andel.text.Text
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress
import fleet.frontend.lang.Indenter
import fleet.frontend.lang.LangPeculiarities
import fleet.frontend.lang.ThirdPartyLocalFormatter
import fleet.frontend.lang.enterHandler.EnterHandler
import fleet.lang.intellij.common.MarkersIntellijParser

data class DetectedLanguage(val mediaType: MediaType, val languageId: LanguageId)

class LanguageEntity {
  lateinit var id: LanguageId
  var mediaTypes = listOf<MediaType>()
  lateinit var detector: (Text) -> DetectedLanguage?
  lateinit var parser: MarkersIntellijParser
  var indenter: Indenter? = null
  var formatter: ThirdPartyLocalFormatter? = null
  var enterHandlers = listOf<EnterHandler>()
  var peculiarities: LangPeculiarities? = null
}

private val mediaTypeByExtension = mapOf("c" to "c", "cu" to "cuda", "cpp" to "cpp", "cc" to "cpp", "cxx" to "cpp", "h" to "cpp", "hpp" to "cpp")

fun languageOf(document: DocumentEntity): LanguageEntity? {
  val languages = byEntityType(LanguageEntity::class)
  val mediaType = mediaTypeByExtension[document.locationFileAddress?.path?.substringAfterLast('.')]?.let { MediaType("text", it) }
  return languages.firstOrNull { mediaType in it.mediaTypes } ?: languages.firstOrNull { it.detector(document.text) != null }
}
