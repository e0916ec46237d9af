package com.melmeria.masterki

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.importPhoneImage(uri: Uri) {
    // Decoding and compressing run on the IO dispatcher to keep them off the main thread.
    // An image that can't be read or decoded throws; it is reported like one that gives no bytes.
    val bytes = withContext(Dispatchers.IO) {
        runCatching {
            loadCompressedJpeg(uri)
        }.getOrNull()
    }
    // Bytes are read before deleting, because only this app's own provider file is removed,
    // whether or not reading succeeded.
    if (uri.authority == "$packageName.fileprovider") {
        withContext(Dispatchers.IO) {
            contentResolver.delete(uri, null, null)
        }
    }
    if (bytes == null) {
        viewModel.onPhoneImageImportError("Could not read image from phone.")
    } else {
        viewModel.uploadPhoneImage(bytes)
    }
}
