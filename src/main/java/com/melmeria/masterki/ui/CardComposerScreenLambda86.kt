package com.melmeria.masterki.ui

import androidx.compose.runtime.Composer

/**
 * Captures one cardComposerScreenLambda86 call. recognitionVariants and productionVariants are
 * plain Ints here, not lists, and are forwarded as Ints. The nineteen variant callbacks mix
 * argument types: String, Float, Long and none. Most of them are () -> Unit, so only the argument
 * names keep them apart.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
class CardComposerScreenLambda86(
  val `$cardType`: CardState,
  val `$recognitionVariants`: Int,
  val `$productionVariants`: Int,
  val `$uiState`: ComposerViewModel.ComposerUiState,
  val `$onUpdateRecognitionVariantText`: (String) -> Unit,
  val `$onUpdateRecognitionVariantPractical`: (String) -> Unit,
  val `$onUpdateRecognitionVariantAudio`: (String) -> Unit,
  val `$onUpdateRecognitionVariantAudioSpeed`: (Float) -> Unit,
  val `$onRemoveRecognitionVariantTag`: () -> Unit,
  val `$onRecognitionVariantTime`: (Long) -> Unit,
  val `$onRecognitionVariantJlptLevel`: (String) -> Unit,
  val `$onUpdateRecognitionVariantTag`: () -> Unit,
  val `$onAddRecognitionVariant`: () -> Unit,
  val `$onRecognitionVariantPool`: () -> Unit,
  val `$onRecognitionVariantTone`: () -> Unit,
  val `$onRecognitionVariantRate`: () -> Unit,
  val `$onDeleteRecognitionVariant`: () -> Unit,
  val `$onUpdateProductionVariantText`: () -> Unit,
  val `$onUpdateProductionVariantPractical`: () -> Unit,
  val `$onUpdateProductionVariantAudio`: () -> Unit,
  val `$onUpdateProductionVariantAudioSpeed`: () -> Unit,
  val `$onRemoveProductionVariantTag`: () -> Unit,
  val `$onProductionVariantTime`: () -> Unit,
  val `$$dirty`: Int,
  val `$$dirty1`: Int,
  val `$default`: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * p2 becomes the force value for this run. $$dirty, $$dirty1 and $default stay exactly as
   * captured.
   */
  override fun invoke(p1: Composer?, p2: Int) {
    // cardType, uiState and the two counts are fixed for the life of this instance. Changing any
    // of them needs a new instance.
    cardComposerScreenLambda86(
        cardType = `$cardType`,
        recognitionVariants = `$recognitionVariants`,
        productionVariants = `$productionVariants`,
        uiState = `$uiState`,
        onUpdateRecognitionVariantText = `$onUpdateRecognitionVariantText`,
        onUpdateRecognitionVariantPractical = `$onUpdateRecognitionVariantPractical`,
        onUpdateRecognitionVariantAudio = `$onUpdateRecognitionVariantAudio`,
        onUpdateRecognitionVariantAudioSpeed = `$onUpdateRecognitionVariantAudioSpeed`,
        onRemoveRecognitionVariantTag = `$onRemoveRecognitionVariantTag`,
        onRecognitionVariantTime = `$onRecognitionVariantTime`,
        onRecognitionVariantJlptLevel = `$onRecognitionVariantJlptLevel`,
        onUpdateRecognitionVariantTag = `$onUpdateRecognitionVariantTag`,
        onAddRecognitionVariant = `$onAddRecognitionVariant`,
        onRecognitionVariantPool = `$onRecognitionVariantPool`,
        onRecognitionVariantTone = `$onRecognitionVariantTone`,
        onRecognitionVariantRate = `$onRecognitionVariantRate`,
        onDeleteRecognitionVariant = `$onDeleteRecognitionVariant`,
        onUpdateProductionVariantText = `$onUpdateProductionVariantText`,
        onUpdateProductionVariantPractical = `$onUpdateProductionVariantPractical`,
        onUpdateProductionVariantAudio = `$onUpdateProductionVariantAudio`,
        onUpdateProductionVariantAudioSpeed = `$onUpdateProductionVariantAudioSpeed`,
        onRemoveProductionVariantTag = `$onRemoveProductionVariantTag`,
        onProductionVariantTime = `$onProductionVariantTime`,
        `$$dirty` = `$$dirty`,
        `$$dirty1` = `$$dirty1`,
        `$default` = `$default`,
        `$composer` = p1,
        `$force` = p2,
    )
  }
}
