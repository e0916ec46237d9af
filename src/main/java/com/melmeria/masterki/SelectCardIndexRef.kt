/*
 * Wraps a ComposerViewModel as an (Int) -> Unit that passes each index unchanged to
 * selectCardIndex.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class SelectCardIndexRef(private val viewModel: ComposerViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.selectCardIndex(index)
}
