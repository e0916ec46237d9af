package com.melmeria.masterki.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Replays one cardComposerScreenLambda68 call. Target, nuance, tags and selectedJlptLevel are held
 * as they were at construction, and only the Composer and force Int change per run.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
class CardComposerScreenLambda68(
  val `$target`: String,
  val `$nuance`: String,
  val `$recognitionTags`: List<String>,
  val `$selectedJlptLevel`: Int,
  val `$onUpdateTarget`: (String) -> Unit,
  val `$onUpdateNuance`: (String) -> Unit,
  val `$modifier`: Modifier,
  val `$$dirty`: Int,
  val `$default`: Int,
) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    // onUpdateTarget and onUpdateNuance share a type, so their names keep them apart.
    cardComposerScreenLambda68(
        target = `$target`,
        nuance = `$nuance`,
        recognitionTags = `$recognitionTags`,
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
