package com.melmeria.masterki.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Replays one cardComposerScreenLambda11 call. The $$dirty and $default masks are handed back
 * exactly as stored and are never recomputed here.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
class CardComposerScreenLambda11(
  val `$scripts`: List<String>,
  val `$selectedIndex`: Float,
  val `$rotation`: Long,
  val `$isAnimating`: Boolean,
  val `$modifier`: Modifier,
  val `$onScriptSelected`: (Int) -> Unit,
  val `$$dirty`: Int,
  val `$default`: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * Only p1 and p2 differ between runs.
   */
  override fun invoke(p1: Composer?, p2: Int) {
    cardComposerScreenLambda11(
        scripts = `$scripts`,
        selectedIndex = `$selectedIndex`,
        rotation = `$rotation`,
        isAnimating = `$isAnimating`,
        modifier = `$modifier`,
        onScriptSelected = `$onScriptSelected`,
        `$$dirty` = `$$dirty`,
        `$default` = `$default`,
        `$composer` = p1,
        `$force` = p2,
    )
  }
}
