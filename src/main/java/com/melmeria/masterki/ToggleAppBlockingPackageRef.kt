/*
 * Wraps a ComposerViewModel as a (String) -> Unit; each package name is passed unchanged to
 * toggleAppBlockingPackage.
 */
package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

internal class ToggleAppBlockingPackageRef(
    private val viewModel: ComposerViewModel,
) : (String) -> Unit {
    override fun invoke(packageName: String) = viewModel.toggleAppBlockingPackage(packageName)
}
