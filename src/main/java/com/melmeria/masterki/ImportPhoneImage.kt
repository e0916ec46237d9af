package com.melmeria.masterki

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.importPhoneImage(uri: Uri) {
    val bytes = withContext(Dispatchers.IO) {
        loadCompressedJpeg(uri)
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
