/*
 * An app offered for blocking, keyed by package name, with its label.
 */
package com.melmeria.masterki.appblocking

data class AppBlockingSelectableApp(
    val packageName: String,
    val label: String,
    val isPopular: Boolean,
)
