/*
 * Displays an image from several kinds of model, decoding it on the IO dispatcher and showing a
 * placeholder box until it is ready. EditDialogImage keeps the decoded ImageBitmap in state keyed
 * on the model. loadImageModel chooses a decoder by the model's type, and decodeUri opens a stream
 * according to the URI scheme. Any exception while loading results in the placeholder rather than
 * a crash.
 */
package com.melmeria.masterki.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.net.URL

/**
 * Shows an image model: an ImageBitmap, a Bitmap, a File, a Uri, or a string holding an http(s)
 * URL, a file: URL, a content: URI or a file path. It is decoded off the main thread; until then,
 * or when it can't be read, a plain placeholder shows.
 */
@Composable
internal fun EditDialogImage(model: Any, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // An ImageBitmap model is shown at once, with no loading. Keying on the model resets the
    // state, so the previous image does not linger after the model changes.
    var bitmap by remember(model) { mutableStateOf(model as? ImageBitmap) }
    LaunchedEffect(model) {
        if (bitmap == null) {
            // The effect restarts for each new model and runs only when nothing has been decoded
            // yet.
            bitmap = withContext(Dispatchers.IO) { runCatching { loadImageModel(context, model) }.getOrNull() }
        }
    }
    // A local copy allows a smart cast; the delegated bitmap property cannot be smart-cast.
    val loaded = bitmap
    if (loaded != null) {
        Image(bitmap = loaded, contentDescription = null, modifier = modifier, contentScale = ContentScale.FillWidth)
    } else {
        Box(
            modifier = modifier.heightIn(min = 120.dp).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Text("Image", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Unknown model types give null, and so does a failed decode, because BitmapFactory returns null
 * for data it cannot read.
 */
private fun loadImageModel(context: Context, model: Any): ImageBitmap? {
    val decoded: Bitmap? =
        when (model) {
            is Bitmap -> model
            is File -> BitmapFactory.decodeFile(model.path)
            is Uri -> decodeUri(context, model)
            is String -> decodeUri(context, Uri.parse(model))
            else -> null
        }
    return decoded?.asImageBitmap()
}

private fun decodeUri(context: Context, uri: Uri): Bitmap? {
    val stream: InputStream? =
        when (uri.scheme?.lowercase()) {
            "http", "https" ->
                URL(uri.toString()).openConnection().apply {
                    // Both timeouts are in milliseconds. A stalled server ends in an exception
                    // after 15 seconds, which the caller turns into the placeholder.
                    connectTimeout = 15_000
                    readTimeout = 15_000
                }.getInputStream()
            "content", "android.resource" -> context.contentResolver.openInputStream(uri)
            "file" -> uri.path?.let { File(it).inputStream() }
            null -> File(uri.toString()).inputStream()
            else -> null
        }
    // use closes the stream after decoding, even when decoding throws.
    return stream?.use { BitmapFactory.decodeStream(it) }
}
