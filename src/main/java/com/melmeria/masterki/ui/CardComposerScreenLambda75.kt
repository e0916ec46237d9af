package com.melmeria.masterki.ui

import androidx.compose.runtime.Composer

/**
 * Captures one cardComposerScreenLambda75 call. It carries two dirty masks, $$dirty and $$dirty1,
 * but no $default, so no default mask is passed on from here. Both masks are replayed unchanged on
 * every run.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
class CardComposerScreenLambda75(
  val `$uiState`: ComposerViewModel.ComposerUiState,
  val `$cardType`: CardState,
  val `$target`: String,
  val `$recognitionVariants`: List<CardVariant>,
  val `$onPool`: () -> Unit,
  val `$onTone`: () -> Unit,
  val `$onRate`: () -> Unit,
  val `$onTime`: () -> Unit,
  val `$onVisionHint`: () -> Unit,
  val `$onUpdateTarget`: (String) -> Unit,
  val `$onAddRecognitionVariant`: () -> Unit,
  val `$onAddProductionVariant`: () -> Unit,
  val `$onRemoveVariant`: () -> Unit,
  val `$onUpdateRecognitionVariantText`: () -> Unit,
  val `$onUpdateProductionVariantText`: () -> Unit,
  val `$onGenerateImage`: () -> Unit,
  val `$onDeleteImage`: () -> Unit,
  val `$onRegenerateImage`: () -> Unit,
  val `$$dirty`: Int,
  val `$$dirty1`: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * p1 may be null and is passed through without a check.
   */
  override fun invoke(p1: Composer?, p2: Int) {
    // Eleven callbacks share the type () -> Unit. Named arguments are what stop a field reorder
    // from routing one to the wrong parameter.
    cardComposerScreenLambda75(
        uiState = `$uiState`,
        cardType = `$cardType`,
        target = `$target`,
        recognitionVariants = `$recognitionVariants`,
        onPool = `$onPool`,
        onTone = `$onTone`,
        onRate = `$onRate`,
        onTime = `$onTime`,
        onVisionHint = `$onVisionHint`,
        onUpdateTarget = `$onUpdateTarget`,
        onAddRecognitionVariant = `$onAddRecognitionVariant`,
        onAddProductionVariant = `$onAddProductionVariant`,
        onRemoveVariant = `$onRemoveVariant`,
        onUpdateRecognitionVariantText = `$onUpdateRecognitionVariantText`,
        onUpdateProductionVariantText = `$onUpdateProductionVariantText`,
        onGenerateImage = `$onGenerateImage`,
        onDeleteImage = `$onDeleteImage`,
        onRegenerateImage = `$onRegenerateImage`,
        `$$dirty` = `$$dirty`,
        `$$dirty1` = `$$dirty1`,
        `$composer` = p1,
        `$force` = p2,
    )
  }
}
