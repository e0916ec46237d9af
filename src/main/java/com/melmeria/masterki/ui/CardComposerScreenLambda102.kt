package com.melmeria.masterki.ui

import androidx.compose.runtime.Composer

/**
 * Holds every argument of one cardComposerScreen call so the same call can be run again with a new
 * Composer and Int. All fields are vals, so each run sees the references captured at construction.
 * A newer uiState or a different callback reaches the screen only through a new instance.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
class CardComposerScreenLambda102(
  val `$uiState`: ComposerViewModel.ComposerUiState,
  val `$onPoolSelected`: () -> Unit,
  val `$onTypeSelected`: () -> Unit,
  val `$onPractice`: () -> Unit,
  val `$onShowError`: (String) -> Unit,
  val `$onPlayAudio`: () -> Unit,
  val `$onVisionHint`: (String?, String?, Boolean) -> Unit,
  val `$onBack`: () -> Unit,
  val `$onAddTag`: (String) -> Unit,
  val `$onRemoveTag`: (String) -> Unit,
  val `$onAddRecognitionVariant`: () -> Unit,
  val `$onAddProductionVariant`: () -> Unit,
  val `$onRemoveVariant`: () -> Unit,
  val `$onUpdateTarget`: () -> Unit,
  val `$onUpdateNuance`: () -> Unit,
  val `$onUpdatePractical`: () -> Unit,
  val `$onGenerateImage`: () -> Unit,
  val `$onDeleteImage`: () -> Unit,
  val `$onRegenerateImage`: () -> Unit,
  val `$onToggleExpand`: () -> Unit,
  val `$onDeleteCard`: () -> Unit,
  val `$onSaveChanges`: () -> Unit,
  val `$onCancelEdit`: () -> Unit,
  val `$retryCount`: Int,
  val `$changed`: Int,
  val `$changed1`: Int,
  val `$default`: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * p1 is nullable and is passed on without a check. p2 is forwarded as the force value for this
   * run.
   */
  override fun invoke(p1: Composer?, p2: Int) {
    // Most callbacks here share the type () -> Unit, so swapping two of them would still compile.
    // Only the named arguments keep each one bound to its own parameter.
    cardComposerScreen(
        uiState = `$uiState`,
        onPoolSelected = `$onPoolSelected`,
        onTypeSelected = `$onTypeSelected`,
        onPractice = `$onPractice`,
        onShowError = `$onShowError`,
        onPlayAudio = `$onPlayAudio`,
        onVisionHint = `$onVisionHint`,
        onBack = `$onBack`,
        onAddTag = `$onAddTag`,
        onRemoveTag = `$onRemoveTag`,
        onAddRecognitionVariant = `$onAddRecognitionVariant`,
        onAddProductionVariant = `$onAddProductionVariant`,
        onRemoveVariant = `$onRemoveVariant`,
        onUpdateTarget = `$onUpdateTarget`,
        onUpdateNuance = `$onUpdateNuance`,
        onUpdatePractical = `$onUpdatePractical`,
        onGenerateImage = `$onGenerateImage`,
        onDeleteImage = `$onDeleteImage`,
        onRegenerateImage = `$onRegenerateImage`,
        onToggleExpand = `$onToggleExpand`,
        onDeleteCard = `$onDeleteCard`,
        onSaveChanges = `$onSaveChanges`,
        onCancelEdit = `$onCancelEdit`,
        retryCount = `$retryCount`,
        `$changed` = `$changed`,
        `$changed1` = `$changed1`,
        `$default` = `$default`,
        `$composer` = p1,
        `$force` = p2,
    )
  }
}
