package com.melmeria.masterki

import com.melmeria.masterki.ui.ComposerViewModel

/** Uploads a drawing from raw bytes. [ComposerViewModel.uploadDrawing] is a member function. */
internal class UploadDrawingFunction(receiver: ComposerViewModel) :
    FunctionReferenceImpl(1, receiver, ComposerViewModel::class.java, "uploadDrawing", "uploadDrawing([B)V", 0),
    (ByteArray) -> Unit {
    /**
     * The caller's array itself is passed on. This wrapper makes no copy of the bytes.
     */
    override fun invoke(bytes: ByteArray) {
        (receiver as ComposerViewModel).uploadDrawing(bytes)
    }
}
