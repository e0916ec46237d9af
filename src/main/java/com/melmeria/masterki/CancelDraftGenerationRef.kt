/*
 * Wraps a ComposerViewModel as a no-argument function that calls cancelDraftGeneration on every
 * invocation.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class CancelDraftGenerationRef(private val viewModel: ComposerViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelDraftGeneration()
}
