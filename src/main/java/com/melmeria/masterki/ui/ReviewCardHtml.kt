/*
 * Shows an Anki card's HTML in a WebView sized to its content, with card media read from local
 * folders. ReviewCardHtml builds the page with buildReviewPage and loads it under a fixed base URL
 * on a reserved host. It reloads the page whenever the page or its media inputs change.
 * reviewWebViewMediaName and openReviewMediaStream turn a request for that host into a file
 * stream. The page height lives in one MutableIntState, which is shared with the client and the
 * bridge together with the minimum. Selected text flows out two ways: the bridge pushes it, or a
 * caller pulls it through the requester given to onRequestSelectedTextReady.
 */
package com.melmeria.masterki.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.melmeria.masterki.anki.ANKI_MEDIA_MIRROR_DIR
import com.melmeria.masterki.anki.ankiDroidMediaDirectory
import com.melmeria.masterki.anki.escapeHtml
import com.melmeria.masterki.anki.mediaFileInside
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONTokener
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.roundToInt

/** Host of the review page's base URL; a reserved name that never reaches the network. */
private const val REVIEW_MEDIA_HOST = "anki-media.masterki.invalid"

/** Relative media references in card HTML, such as src="cat.png", resolve under this URL. */
internal const val REVIEW_WEBVIEW_BASE_URL = "https://$REVIEW_MEDIA_HOST/"

/** The name ReviewWebViewClient's injected script calls the bridge by. */
internal const val REVIEW_CONTENT_BRIDGE_NAME = "AndroidReviewContentBridge"

/**
 * The script returns the current selection, or an empty string where getSelection is missing.
 * evaluateJavascript delivers the result JSON-encoded, which is why the result is parsed later.
 */
private const val SELECTED_TEXT_SCRIPT =
    "(window.getSelection && window.getSelection().toString()) || \"\""

/**
 * The media file name a review page asks for: the decoded path of a URL on the page's base host,
 * for example "cat one.png" for https://anki-media.masterki.invalid/cat%20one.png; null for any
 * other host or an empty path.
 */
internal fun Uri.reviewWebViewMediaName(): String? {
    // Host names are compared case-insensitively; a request to any other host, such as a remote
    // image, gets null.
    if (!REVIEW_MEDIA_HOST.equals(host, ignoreCase = true)) return null
    // Only the leading slash is removed, so "/a/b.png" gives "a/b.png"; mediaFileInside then
    // accepts or refuses that name.
    return path?.removePrefix("/")?.takeIf { it.isNotBlank() }
}

/**
 * Opens a media file by name from mediaDirectory, else from the app's Anki media mirror
 * (filesDir/anki_media_mirror). Names that would leave the folder, such as "../x", are refused.
 * Returns null when no readable file is found.
 */
internal fun Context.openReviewMediaStream(mediaDirectory: File?, mediaName: String): InputStream? {
    // AnkiDroid's folder is searched first, so its copy wins over the mirror. A null
    // mediaDirectory, for example before the lookup finishes, leaves only the mirror.
    val folders = listOfNotNull(mediaDirectory, File(filesDir, ANKI_MEDIA_MIRROR_DIR))
    for (folder in folders) {
        // A missing file, an unreadable file or a refused name falls through to the next folder.
        val file = mediaFileInside(folder, mediaName) ?: continue
        // The caller owns the returned stream and must close it.
        if (file.isFile && file.canRead()) return FileInputStream(file)
    }
    return null
}

/**
 * Measures the page after delayMs and stores its height in pixels, never below minHeightPx.
 * WebView.contentHeight is in CSS pixels, so it is scaled by the screen density.
 */
internal fun requestHeightMeasurement(
    minHeightPx: Int,
    contentHeightPxDelegate: MutableIntState,
    webView: WebView,
    delayMs: Long = 0L,
) {
    // The measurement is posted to the view's UI-thread queue, so it can be requested from any
    // thread.
    webView.postDelayed(
        {
            // For example, a contentHeight of 500 at density 2.75 gives 1375 px; if that is under
            // minHeightPx, the stored height stays at the minimum.
            val contentPx = (webView.contentHeight * webView.resources.displayMetrics.density).roundToInt()
            contentHeightPxDelegate.intValue = maxOf(minHeightPx, contentPx)
        },
        delayMs,
    )
}

/**
 * The page shown: the question, and once the answer is visible the answer below a rule, as Anki
 * shows it. A blank answerHtml falls back to the plain answerText. Every finished image load
 * reports a content change, so the height follows late images.
 */
private fun buildReviewPage(
    questionHtml: String,
    answerHtml: String,
    answerText: String,
    isAnswerVisible: Boolean,
    textColor: Int,
): String {
    // Plain text is escaped so that characters such as < in answerText show literally instead of
    // becoming markup.
    val answer = answerHtml.ifBlank { escapeHtml(answerText) }
    val body = if (isAnswerVisible) "$questionHtml<hr id=\"answer\">$answer" else questionHtml
    // The alpha byte is dropped and the RGB part is formatted as six hex digits; for example,
    // 0xFF1C1B1F becomes #1C1B1F.
    val color = String.format("#%06X", 0xFFFFFF and textColor)
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
        "<style>body{margin:0;color:$color;background:transparent;font-family:sans-serif;" +
        "overflow-wrap:break-word;}img{max-width:100%;height:auto;}</style></head><body>" +
        body +
        "<script>document.addEventListener('load', function() {" +
        " window.$REVIEW_CONTENT_BRIDGE_NAME.onContentChanged(); }, true);</script>" +
        "</body></html>"
}

/** Holds the current WebView so the selected-text requester can reach it. */
private class ReviewWebViewHolder {
    /**
     * Set in the factory. On release it is cleared only if it still holds that same WebView.
     */
    var webView: WebView? = null
}

/**
 * The review card in a WebView that is as tall as its content. Anki media is served locally by
 * [ReviewWebViewClient]; text selection is reported through [ReviewContentBridge] and
 * onSelectedTextChanged. onRequestSelectedTextReady receives, once, a function that reads the
 * current selection (trimmed, null when empty) and hands it to a callback.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
internal fun ReviewCardHtml(
    questionHtml: String,
    answerHtml: String,
    answerText: String,
    selectedImageUrls: List<String>,
    mediaFiles: List<String>,
    isAnswerVisible: Boolean,
    mediaAccessNonce: Int,
    onSelectedTextChanged: (String?) -> Unit,
    onRequestSelectedTextReady: (((String?) -> Unit) -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The minimum height is 120 dp in pixels, for example 330 px at density 2.75.
    val minHeightPx = with(density) { 120.dp.roundToPx() }
    val contentHeightPx = remember { mutableIntStateOf(minHeightPx) }
    val mediaDirectory = remember { mutableStateOf<File?>(null) }
    val holder = remember { ReviewWebViewHolder() }
    // The bridge is created once, in the factory, and calls through this value, so it always uses
    // the latest callback.
    val currentOnSelectedTextChanged by rememberUpdatedState(onSelectedTextChanged)
    // The text colour is part of the page key, so a theme change rebuilds and reloads the page.
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()

    // Looked up again after each media sync, which bumps mediaAccessNonce.
    LaunchedEffect(mediaAccessNonce) {
        // Until the lookup returns, mediaDirectory is null and only the mirror is searched. The
        // result is part of loadKey, so the page reloads when it arrives.
        mediaDirectory.value = withContext(Dispatchers.IO) { ankiDroidMediaDirectory() }
    }
    LaunchedEffect(Unit) {
        // The requester is registered once. It reads holder.webView at each call, so it follows
        // WebView recreation and answers null when no WebView exists.
        onRequestSelectedTextReady { callback ->
            val webView = holder.webView
            if (webView == null) {
                callback(null)
            } else {
                webView.evaluateJavascript(SELECTED_TEXT_SCRIPT) { result ->
                    val text = runCatching { JSONTokener(result).nextValue() as? String }.getOrNull()
                    callback(text?.trim()?.ifBlank { null })
                }
            }
        }
    }

    // The page is rebuilt only when its inputs change, so loadKey stays equal across other
    // recompositions.
    val page = remember(questionHtml, answerHtml, answerText, isAnswerVisible, textColor) {
        buildReviewPage(questionHtml, answerHtml, answerText, isAnswerVisible, textColor)
    }
    // Any change, including new media or a media sync, reloads the page so images are fetched again.
    val loadKey = listOf(page, selectedImageUrls, mediaFiles, mediaAccessNonce, mediaDirectory.value)

    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // JavaScript is needed both for the image-load listener that calls the bridge and
                // for the selection script.
                settings.javaScriptEnabled = true
                // A transparent view, together with the body's transparent background, lets the
                // Compose surface behind show through.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                // The client receives the state objects rather than their values, so it sees later
                // directory changes and can write the height.
                webViewClient = ReviewWebViewClient(context, mediaDirectory, minHeightPx, contentHeightPx)
                // The registered name must match the one the page script calls, so both use
                // REVIEW_CONTENT_BRIDGE_NAME.
                addJavascriptInterface(
                    ReviewContentBridge(this, minHeightPx, contentHeightPx) { currentOnSelectedTextChanged(it) },
                    REVIEW_CONTENT_BRIDGE_NAME,
                )
                holder.webView = this
            }
        },
        modifier = modifier.height(with(density) { contentHeightPx.intValue.toDp() }),
        onRelease = { webView ->
            if (holder.webView === webView) holder.webView = null
            webView.destroy()
        },
        update = { webView ->
            if (webView.tag != loadKey) {
                // The tag holds the last loaded key. Lists compare by their elements, so only a
                // real change in the page, media lists, nonce or directory triggers a reload.
                webView.tag = loadKey
                // Starts from the minimum so a shorter card shrinks the view; the client measures
                // again once the page has loaded.
                contentHeightPx.intValue = minHeightPx
                // The base URL makes relative media references resolve to the reserved host, where
                // they are served from local files.
                webView.loadDataWithBaseURL(REVIEW_WEBVIEW_BASE_URL, page, "text/html", "utf-8", null)
            }
        },
    )
}
