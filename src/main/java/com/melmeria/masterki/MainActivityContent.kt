package com.melmeria.masterki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.melmeria.masterki.ui.CardComposerScreen
import com.melmeria.masterki.ui.ComposerViewModel

/**
 * Holds the State wrapper rather than a snapshot of ComposerUiState, so each composition reads the
 * current value instead of one captured when this object was built.
 */
private class MainActivityContent(
    private val state: State<ComposerViewModel.ComposerUiState>,
    private val activity: MainActivity,
) {
    /**
     * Reading state.value inside this composable subscribes it, so a new ComposerUiState
     * recomposes the whole screen with fresh values.
     */
    @Composable
    fun Content() {
        // Almost every callback is a bound reference to activity.viewModel, taken each time
        // Content runs. Only openTrimEditor, pickCustomImage and dismissQuickSetup go to the
        // activity itself, and showQuickSetup is read from the activity rather than from state.
        // onLoadMoreImageSearch is a lambda because loadMoreImageSearch needs a Boolean: the
        // callback gives none, so false is always passed here.
        CardComposerScreen(
            state = state.value,
            onSearchChange = activity.viewModel::updateSearch,
            onMtgPreferredPrintingModeChange = activity.viewModel::setPreferredPrintingMode,
            onBestInterests = activity.viewModel::updateBestInterests,
            onBestSearchImage = activity.viewModel::searchBestCommandersByImage,
            onBestSubmit = activity.viewModel::searchBestCommanders,
            onSettingsDismiss = activity.viewModel::dismissSettings,
            onOpenSettings = activity.viewModel::openSettings,
            onProviderModeChange = activity.viewModel::setProviderMode,
            onGatewayKeySave = activity.viewModel::updateGatewayApiKey,
            onGatewayKeyClear = activity.viewModel::clearGatewayApiKey,
            onFlowToggle = activity.viewModel::toggleFlowSection,
            onOptionalStepToggle = activity.viewModel::toggleOptionalStep,
            onTcgKindChange = activity.viewModel::setTcgKind,
            onEditorStartCollapsedToggle = activity.viewModel::setEditorStartCollapsed,
            onEditorBlockReorder = activity.viewModel::reorderEditorBlocks,
            onEditorBlockFieldChange = activity.viewModel::updateEditorBlockField,
            onRevealRestoreLastHint = activity.viewModel::showRestoreLastHintControl,
            onFontFamilyChange = activity.viewModel::setPreferredFontFamily,
            onFontDownload = activity.viewModel::downloadTrimFont,
            onFontDelete = activity.viewModel::deleteTrimFont,
            onExportJpeg = activity.viewModel::requestJpegExport,
            onExportFormatSelected = activity.viewModel::exportCard,
            onExportFormatDismiss = activity.viewModel::dismissExportFormatSelection,
            onShareImageConsumed = activity.viewModel::consumeShareImage,
            onAddTitleStyle = activity.viewModel::addTitleTextStyle,
            onAddRulesParagraph = activity.viewModel::addRulesTextParagraph,
            onAddRulesBlankLine = activity.viewModel::addRulesTextBlankLine,
            onDeleteRulesBlock = activity.viewModel::deleteRulesTextBlock,
            onAddManaCost = activity.viewModel::addManaCostBlock,
            onAddPtBox = activity.viewModel::addPtBoxBlock,
            onSelectBlock = activity.viewModel::selectEditorBlock,
            onDeleteSelectedBlock = activity.viewModel::deleteSelectedEditorBlock,
            onMoveSelectedBlock = activity.viewModel::moveSelectedEditorBlock,
            onTitleFontSizeStrengthChange = activity.viewModel::setTitleFontSizeStrength,
            onRulesFontSizeStrengthChange = activity.viewModel::setRulesFontSizeStrength,
            onUnifiedImageSearchQueryChange = activity.viewModel::updateUnifiedImageSearchQuery,
            onLoadMoreImageSearch = {
                activity.viewModel.loadMoreImageSearch(false)
            },
            onImageSearchTabChange = activity.viewModel::setUnifiedImageSearchTab,
            onApplyUnifiedImageSearch = activity.viewModel::applyUnifiedImageSearch,
            onTemplateSearchChange = activity.viewModel::updateTemplateSearch,
            onTemplateByFormatToggle = activity.viewModel::toggleTemplateByFormat,
            onTemplateByTextTypeToggle = activity.viewModel::toggleTemplateByTextType,
            onEditTrimArt = activity::openTrimEditor,
            onPickCustomImage = activity::pickCustomImage,
            onSetImageOptimization = activity.viewModel::setImageOptimizationMode,
            onSetFaceImageCrop = activity.viewModel::setFaceImageCrop,
            onSetSelectedImageAlignment = activity.viewModel::setSelectedImageAlignment,
            onSetSelectedImageFocusEdge = activity.viewModel::setSelectedImageFocusEdge,
            onSetSelectedVerticalImageAlignment = activity.viewModel::setSelectedVerticalImageAlignment,
            onSetSelectedImageZoom = activity.viewModel::setSelectedImageZoom,
            onSetSelectedImageOffset = activity.viewModel::setSelectedImageOffset,
            onSaveCustomImage = activity.viewModel::saveEditedCustomImage,
            onDeleteCustomImage = activity.viewModel::deleteCustomImage,
            onSelectCustomImage = activity.viewModel::selectCustomImageById,
            updateFaceImageCrop = activity.viewModel::updateFaceImageCrop,
            onTriggerDistribution = activity.viewModel::triggerDistribution,
            updateActiveEditorText = activity.viewModel::updateActiveEditorTextBlockText,
            showQuickSetup = activity.shouldShowQuickSetup,
            onDismissQuickSetup = activity::dismissQuickSetup,
            onEditorFocus = activity.viewModel::onEditorFocus,
            onEditorBlur = activity.viewModel::onEditorBlur,
            onAddRulesSpecGroup = activity.viewModel::addRulesSpecGroup,
            onSetRulesSpecPlacements = activity.viewModel::setRulesSpecPlacements,
            onUpdateRulesSpecAccent = activity.viewModel::updateRulesSpecAccent,
            onDuplicateRulesSpecBlock = activity.viewModel::duplicateRulesSpecBlock,
            onDuplicateRulesSpecGroup = activity.viewModel::duplicateRulesSpecGroup,
        )
    }
}
