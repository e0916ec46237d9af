/*
 * Receives calls from the review page's JavaScript and moves them onto the WebView's thread.
 * Content changes trigger repeated height measurements into a shared height state, and selection
 * changes pass cleaned text to a callback.
 */
package com.melmeria.masterki.ui

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState

/** JavaScript bridge that relays content changes and text selection from the review WebView to Compose. */
class ReviewContentBridge internal constructor(
    private val reviewWebView: WebView,
    private val minHeightPx: Int,
    private val contentHeightPxDelegate: MutableIntState,
    private val onSelectedTextChange: (String?) -> Unit,
) {
    @JavascriptInterface
    fun onContentChanged() {
        // JavaScript interface methods run off the main thread, so each call is posted to the
        // WebView before it touches views or state.
        reviewWebView.post {
            requestHeightMeasurement(
                minHeightPx = minHeightPx,
                contentHeightPxDelegate = contentHeightPxDelegate,
                webView = reviewWebView,
            )
            // Later requests at 32 and 120 ms give content that settles after the first
            // measurement another chance to be measured.
            requestHeightMeasurement(
                minHeightPx = minHeightPx,
                contentHeightPxDelegate = contentHeightPxDelegate,
                webView = reviewWebView,
                delayMs = 32L,
            )
            requestHeightMeasurement(
                minHeightPx = minHeightPx,
                contentHeightPxDelegate = contentHeightPxDelegate,
                webView = reviewWebView,
                delayMs = 120L,
            )
        }
    }

    @JavascriptInterface
    fun onSelectionChanged(selectedText: String?) {
        reviewWebView.post {
            // Trims the text and maps blank to null, so " hi " becomes "hi", and "   " or null
            // becomes null.
            onSelectedTextChange(selectedText?.trim()?.ifBlank { null })
        }
    }
}
