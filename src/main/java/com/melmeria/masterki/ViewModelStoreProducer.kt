/*
 * Returns the activity's own ViewModelStore on every invocation, packaged as a function object.
 */
package com.melmeria.masterki

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
