/*
 * Forwards a no-argument call to the activity's quick setup dismissal.
 */
package com.melmeria.masterki

internal class DismissQuickSetupAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.dismissQuickSetup()
}
