/*
 * Intercepts the review WebView's GET requests to serve card media from local storage. A request
 * is matched either by a media name parsed from the URL or by a URL path resolved inside the media
 * directory. The directory is read from shared state on every request, so each request uses
 * whatever directory is current then. After each page load, the client installs selection
 * reporting and requests height measurements at several delays.
 */
package com.melmeria.masterki.ui

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLConnection

/** Serves local Anki media and re-measures height after each load. */
class ReviewWebViewClient internal constructor(
    private val context: Context,
    private val mediaDirectoryDelegate: MutableState<File?>,
    private val minHeightPx: Int,
    private val contentHeightPxDelegate: MutableIntState,
) : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // Requests with any other method fall through to the WebView's normal loading.
        if (request.method != "GET") return null

        val requestedUri = request.url
        // When the URL yields a media name, the stream comes from the context helper. A null
        // stream returns null from the whole method, and any exception also yields null.
        val mediaName = requestedUri.reviewWebViewMediaName()
        if (mediaName != null) {
            return try {
                WebResourceResponse(
                    URLConnection.guessContentTypeFromName(mediaName) ?: "application/octet-stream",
                    null,
                    context.openReviewMediaStream(mediaDirectoryDelegate.value, mediaName) ?: return null,
                )
            } catch (e: Exception) {
                null
            }
        }

        // Without a media directory, no path-based lookup is attempted.
        val mediaDirectory = mediaDirectoryDelegate.value ?: return null
        val mediaPath = requestedUri.path ?: return null
        if (mediaPath == "/favicon.ico") return WebResourceResponse(null, null, null)

        // For example, "/img%20a.png" becomes "img a.png".
        val relativePath = Uri.decode(mediaPath.removePrefix("/"))
        if (relativePath.isBlank()) return null
        // Missing files and directories are not served.
        val requestedFile =
            resolveMediaFile(mediaDirectory, relativePath)
                ?.takeIf { it.exists() && it.isFile } ?: return null

        return try {
            WebResourceResponse(
                URLConnection.guessContentTypeFromName(requestedFile.name) ?: "application/octet-stream",
                null,
                FileInputStream(requestedFile),
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun resolveMediaFile(
        mediaDirectory: File,
        relativePath: String,
    ): File? =
        try {
            // Canonicalizing both sides resolves ".." and symlinks. With base /m, "../x" becomes
            // /x, which fails the element-wise prefix check, and so would /m2.
            val baseDirectory = mediaDirectory.canonicalFile
            File(baseDirectory, relativePath).canonicalFile
                .takeIf { it.toPath().startsWith(baseDirectory.toPath()) }
        } catch (e: IOException) {
            null
        }

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        // A null view leaves nothing to script or measure.
        view ?: return
        // Installs the selection listeners once per page and reports the current selection.
        view.evaluateJavascript(
            "(function() {\n  const notifySelection = function() {\n    const text = (window.getSelection && window.getSelection().toString()) || \"\";\n    window.AndroidReviewContentBridge.onSelectionChanged(text);\n  };\n  if (!window.__ankiSelectionBridgeInstalled) {\n    window.__ankiSelectionBridgeInstalled = true;\n    document.addEventListener(\"selectionchange\", notifySelection);\n    document.addEventListener(\"mouseup\", notifySelection);\n    document.addEventListener(\"keyup\", notifySelection);\n    document.addEventListener(\"touchend\", function() {\n      setTimeout(notifySelection, 0);\n    });\n  }\n  notifySelection();\n})();",
            null,
        )
        // Four measurements run, the last at 320 ms after load, which is one more than the bridge
        // issues for content changes.
        requestHeightMeasurement(minHeightPx, contentHeightPxDelegate, view)
        requestHeightMeasurement(minHeightPx, contentHeightPxDelegate, view, 32L)
        requestHeightMeasurement(minHeightPx, contentHeightPxDelegate, view, 120L)
        requestHeightMeasurement(minHeightPx, contentHeightPxDelegate, view, 320L)
    }
}
