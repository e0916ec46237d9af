package com.melmeria.masterki.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Snapshot of one cardComposerScreenLambda24 call. The strings cannot change after construction,
 * and the tag lists are the references held at that point. Newer text reaches a rerun only through
 * a new instance.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
class CardComposerScreenLambda24(
  val `$target`: String,
  val `$nuance`: String,
  val `$practical`: String,
  val `$recognitionTags`: List<String>,
  val `$productionTags`: List<String>,
  val `$showJlpt`: Boolean,
  val `$selectedJlptLevel`: Int,
  val `$onUpdateTarget`: (String) -> Unit,
  val `$onUpdateNuance`: (String) -> Unit,
  val `$modifier`: Modifier,
  val `$$dirty`: Int,
  val `$default`: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * The Composer and the force Int are the only inputs that vary per run.
   */
  override fun invoke(p1: Composer?, p2: Int) {
    cardComposerScreenLambda24(
        target = `$target`,
        nuance = `$nuance`,
        practical = `$practical`,
        recognitionTags = `$recognitionTags`,
        productionTags = `$productionTags`,
        showJlpt = `$showJlpt`,
        selectedJlptLevel = `$selectedJlptLevel`,
        onUpdateTarget = `$onUpdateTarget`,
        onUpdateNuance = `$onUpdateNuance`,
        modifier = `$modifier`,
        `$$dirty` = `$$dirty`,
        `$default` = `$default`,
        `$composer` = p1,
        `$force` = p2,
    )
  }
}
