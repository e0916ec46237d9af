/*
 * Wraps a ComposerViewModel as a (String) -> Unit that hands each value unchanged to
 * onFrontChange.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class OnFrontChangeRef(private val viewModel: ComposerViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onFrontChange(value)
}
