/*
 * Holds an image's source string alongside an untyped model value.
 */
package com.melmeria.masterki.ui

internal data class ReviewEditableImage(
    val source: String,
    val model: Any,
)
