/*
 * Provides three internal actions for working with clangd: showing a preprocessed translation
 * unit, opening a clangd log view, and following links inside that log. The log view is backed by
 * one shared ClangdLogEntity that holds two documents, a presentation document the user sees and a
 * model document whose lines are matched to it by line index. The tool-window action keeps
 * rebuilding a markup layer over the presentation, where each line containing an arrow becomes a
 * ClangdLogHyperlink carrying its line number. The follow action reads that markup, finds the
 * model line with the same index, and opens it as pretty-printed JSON.
 */
package fleet.language.cpp

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.rebase
import andel.text.Text
import andel.text.TextLines
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.cpp.common.ClangPreprocessResult
import fleet.cpp.common.ClangdLogEntity
import fleet.cpp.common.ClangdService
import fleet.common.document.asDocument
import fleet.common.document.getDocumentFileEntity
import fleet.common.document.location
import fleet.common.services.services
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.InternalAction
import fleet.frontend.actions.actions
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.scratch.openScratchEditor
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.createDocument
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.toNavigationParams
import fleet.kernel.change
import fleet.kernel.queryAsFlow
import fleet.kernel.shared
import fleet.kernel.withEntities
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.frontend.smartModeCallback
import fleet.util.nextLongValue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch
import noria.model.Action
import noria.model.ActionId
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.model.components.editor.MarkupData

/**
 * The tool-window action writes its markup under this debug name, and the follow action finds the
 * intervals by the same name, so both uses must stay equal.
 */
internal val MarkupName = "clangd log"
private val ClangdLogLinesLimit = 8000

/**
 * Asks each ClangdService for the last editor's document to preprocess its file and opens the
 * first non-null result's ppOutput in a scratch editor. It returns without output if the document
 * has no file entity, and logs a warning if no service returns a result.
 */
private fun preprocessFileAction(pluginScope: PluginScope): Action {
  return InternalAction(buildAction(ActionId("clangd/preprocess-file"), "Preprocess TU with clangd") {
    nameAliases("clangd", "preprocess")
    val editor = required(FleetDataKeys.lastEditorEntity)
    val window = required(FleetDataKeys.window)
    smartModeCallback {
      val documentEntity = editor.value
      val fileAddress = documentEntity.document.getDocumentFileEntity()?.fileAddress ?: return@smartModeCallback
      val ppResult : ClangPreprocessResult = services(ClangdService::class, documentEntity).firstNotNullOfOrNull { it.preprocess(fileAddress) }
      ?: run {
        ClangdActionsLogger.logger.warn("Nothing returned from ClangdService in preprocess file action")
        return@smartModeCallback
      }
      openScratchEditor(
        text = ppResult.ppOutput,
        showOpts = ShowOpts(windowEntity = window.value))
    }
  })
}

fun showClangdToolWindow(pluginScope: PluginScope) : Action {
  return InternalAction(buildAction(ActionId("clangd/new-tool"), "New Clangd Tool") {
    val window = required(FleetDataKeys.window)
    callback {
      coroutineScope.launch {
        // Reuses the first existing log entity so that repeated invocations share one log, and
        // creates the entity with two empty documents inside `shared` only when none exists yet.
        val clangdLog: ClangdLogEntity = byEntityType(ClangdLogEntity::class)
          .firstOrNull() ?: change {
          shared {
            val presentation = createDocument(Text.makeText(""), false)
            val model = createDocument(Text.makeText(""), false)
            new(ClangdLogEntity::class) {
              this.presentation = presentation
              this.model = model
            }
          }
        }
        navigate(
          params = location(clangdLog.presentation).toNavigationParams(title = "Clangd Log"),
          showOpts = ShowOpts(windowEntity = window.value))
        // Reading both texts in one query makes a change to either document emit a new pair.
        // `conflate` and `sample` limit rebuilds to at most one every three seconds, and
        // `collectLatest` cancels a rebuild still running when newer texts arrive.
        queryAsFlow {
          val presentation = clangdLog.presentation
          val model = clangdLog.model
          presentation.text to model.text
        }
          .conflate()
          .sample(3.seconds)
          .collectLatest { (presText, modelText : Text) ->
            val presLines = presText.lines()
            val modelLines = modelText.lines()
            val intervals = createMarkup(presentation = presLines, model= modelLines)
            //todo: this can be optimized significantly
            change {
              // All markup entities attached to the presentation document are deleted before the
              // new one is added, so after this change only the freshly built intervals remain on
              // it.
              lookupImpl(DbContext.threadBound.impl, DocumentMarkupEntity::document, clangdLog.presentation, DocumentMarkupEntity::class).forEach {
                delete(it)
              }
              new(DocumentMarkupEntity::class) {
                layer = 0
                debugName = MarkupName
                document = clangdLog.presentation
                this.intervals = intervals
              }
            }
          }
      }
    }
  })
}

/**
 * Builds one non-greedy interval per presentation line that contains an arrow. Each interval runs
 * from the line start up to the arrow. For example, a line starting at offset 100 that reads "abc
 * --> x" has `inIndex` 4, which gives the interval 100..104.
 */
internal fun createMarkup(presentation: TextLines,
                           model: TextLines): Intervals<Long, MarkupData> {
  // Lines are paired by index, and stopping at the shorter document keeps every line number valid
  // in both.
  val range = 0 until minOf(presentation.size, model.size)
  val markups = range.mapNotNull { line ->
    //todo: instead of indexOf() use smth like "\-[0-9]\->" or similar so that I can support
    // other kinds of links
    val lineStartOffset = presentation[line].fromChar
    val inIndex = presentation[line].asCharSequence().indexOf("-->")
    // A "-->" takes precedence, and "<--" is searched only when no "-->" was found past column 0.
    // Because both checks require an index greater than 0, an arrow at the very start of a line
    // produces no link.
    val outIndex = if (inIndex > 0) 0 else presentation[line].asCharSequence().indexOf("<--")
    if (inIndex > 0 || outIndex > 0) {
      val lineEndOffset = lineStartOffset + if (inIndex > 0) inIndex else outIndex

      Interval(
        id = nextLongValue(),
        //todo: can be sped up by creating Interval with pooled SegmentendTreeNodes
        from = lineStartOffset,
        to = lineEndOffset,
        greedyLeft = false, greedyRight = false,
        data = ClangdLogHyperlink(line))
    } else null
  }
  return Intervals.fromIntervals(markups)
}

fun followClangdLogHyperlink(pluginScope: PluginScope): Action {
  return InternalAction(buildAction(ActionId("clangd/follow-log-hyperlink"), "Follow Link") {
    shortcut(CommonTrigger.FollowHyperLink)

    val editorEntity = optional(FleetDataKeys.editorEntity)
    val targetOffset = optional(CommonDataKeys.targetOffset)
    val window = required(FleetDataKeys.window)

    dynamic {
      val document = editorEntity.value?.document
      // The action stays visible only when the editor shows the presentation document of a clangd
      // log, and it is hidden everywhere else.
      if (document != null && lookupImpl(DbContext.threadBound.impl, ClangdLogEntity::presentation, document, ClangdLogEntity::class).isNotEmpty()) {
        callback {
          coroutineScope.launch {
            withEntities(document) {

              val markup : Intervals<Long, MarkupData>? = lookupImpl(DbContext.threadBound.impl, DocumentMarkupEntity::document, document, DocumentMarkupEntity::class).firstOrNull { it.debugName == MarkupName }?.intervals
              val log: ClangdLogEntity? = lookupImpl(DbContext.threadBound.impl, ClangdLogEntity::presentation, document, ClangdLogEntity::class).firstOrNull()
              if (markup == null || log == null)
                return@withEntities
              // Rebasing moves the target offset onto the document's current text so it lines up
              // with the stored intervals.
              val offset = targetOffset.value!!.rebase(document.asDocument())
              val link = markup.query(offset, offset).map { it.data }.filterIsInstance<ClangdLogHyperlink>().firstOrNull() ?: return@withEntities
              // The hyperlink's line number selects the matching line in the model document. That
              // line is parsed as a JSON object and written back out with pretty printing.
              val logModelLine = log.model.text.lines()[link.index].toString()
              val gson = GsonBuilder().setPrettyPrinting().create()
              val prettyJson = gson.fromJson(logModelLine, JsonObject::class.java)
              val jsonString = gson.toJson(prettyJson)
              openScratchEditor(jsonString, showOpts = ShowOpts(windowEntity = window.value))
            }
          }
        }
      }
      else {
        setHidden(true)
      }
    }
  })
}

/**
 * Registers the preprocess, log-view and follow-link actions for this contribution scope.
 */
fun ContributionScope.registerClangdActions() {
  actions(
    preprocessFileAction(contributorScope),
    showClangdToolWindow(contributorScope),
    followClangdLogHyperlink(contributorScope),
  )
}
