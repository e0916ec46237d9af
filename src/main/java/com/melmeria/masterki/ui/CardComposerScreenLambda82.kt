package com.melmeria.masterki.ui

import androidx.compose.runtime.Composer

/**
 * Captures one cardComposerScreenLambda82 call with three dirty masks and a $default mask, all
 * replayed exactly as stored. uiState and the thirty-one function fields are the references held
 * at construction. A rerun never picks up a newer state unless a new instance is built.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
class CardComposerScreenLambda82(
  val `$uiState`: ComposerViewModel.ComposerUiState,
  val `$onStartRecording`: () -> Unit,
  val `$onStopRecording`: (String) -> Unit,
  val `$onClearRecording`: (String) -> Unit,
  val `$onDeckSelected`: (MangaDeck) -> Unit,
  val `$onTypeSelected`: (CardType) -> Unit,
  val `$onPool`: (String) -> Unit,
  val `$onError`: () -> Unit,
  val `$onTone`: (String) -> Unit,
  val `$onRate`: () -> Unit,
  val `$onTime`: (String) -> Unit,
  val `$onNuance`: () -> Unit,
  val `$onPractical`: (String) -> Unit,
  val `$onJlptLevel`: () -> Unit,
  val `$onVisionHint`: () -> Unit,
  val `$onToggleExpand`: (String) -> Unit,
  val `$onPlayAudio`: () -> Unit,
  val `$onRegenerateAudio`: () -> Unit,
  val `$onRegenerateDescription`: (String) -> Unit,
  val `$onAddRecognitionVariant`: () -> Unit,
  val `$onAddProductionVariant`: () -> Unit,
  val `$onRemoveVariant`: () -> Unit,
  val `$onReRegister`: () -> Unit,
  val `$selectedPanelUrl`: () -> Unit,
  val `$onPanel`: () -> Unit,
  val `$onGenerateImage`: () -> Unit,
  val `$onDeleteImage`: () -> Unit,
  val `$onRegenerateImage`: () -> Unit,
  val `$onTarget`: () -> Unit,
  val `$onCurrentBoxIndex`: () -> Unit,
  val `$onNudge`: () -> Unit,
  val `$onRecognitionVariantNuance`: () -> Unit,
  val `$$dirty`: Int,
  val `$$dirty1`: Int,
  val `$$dirty2`: Int,
  val `$default`: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * Every invoke is a full replay with identical captured arguments. Only p1, which may be null,
   * and p2 as the force value change per run.
   */
  override fun invoke(p1: Composer?, p2: Int) {
    // Several callbacks share the type () -> Unit and several share (String) -> Unit. Swapping two
    // of either kind still compiles, so the argument names are the only thing binding each one to
    // its parameter.
    cardComposerScreenLambda82(
        uiState = `$uiState`,
        onStartRecording = `$onStartRecording`,
        onStopRecording = `$onStopRecording`,
        onClearRecording = `$onClearRecording`,
        onDeckSelected = `$onDeckSelected`,
        onTypeSelected = `$onTypeSelected`,
        onPool = `$onPool`,
        onError = `$onError`,
        onTone = `$onTone`,
        onRate = `$onRate`,
        onTime = `$onTime`,
        onNuance = `$onNuance`,
        onPractical = `$onPractical`,
        onJlptLevel = `$onJlptLevel`,
        onVisionHint = `$onVisionHint`,
        onToggleExpand = `$onToggleExpand`,
        onPlayAudio = `$onPlayAudio`,
        onRegenerateAudio = `$onRegenerateAudio`,
        onRegenerateDescription = `$onRegenerateDescription`,
        onAddRecognitionVariant = `$onAddRecognitionVariant`,
        onAddProductionVariant = `$onAddProductionVariant`,
        onRemoveVariant = `$onRemoveVariant`,
        onReRegister = `$onReRegister`,
        selectedPanelUrl = `$selectedPanelUrl`,
        onPanel = `$onPanel`,
        onGenerateImage = `$onGenerateImage`,
        onDeleteImage = `$onDeleteImage`,
        onRegenerateImage = `$onRegenerateImage`,
        onTarget = `$onTarget`,
        onCurrentBoxIndex = `$onCurrentBoxIndex`,
        onNudge = `$onNudge`,
        onRecognitionVariantNuance = `$onRecognitionVariantNuance`,
        `$$dirty` = `$$dirty`,
        `$$dirty1` = `$$dirty1`,
        `$$dirty2` = `$$dirty2`,
        `$default` = `$default`,
        `$composer` = p1,
        `$force` = p2,
    )
  }
}
