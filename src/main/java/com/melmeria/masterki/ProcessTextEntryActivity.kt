/*
 * Handles the system process-text action by queuing a draft for non-blank selected text and
 * showing a short toast, then finishing at once.
 */
package com.melmeria.masterki

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.melmeria.masterki.background.DraftGenerationManager

class ProcessTextEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the intent or its extra is missing, the text falls back to an empty string, which the
        // blank check then skips.
        val text = intent
            ?.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
            ?.toString()
            .orEmpty()

        if (text.isNotBlank()) {
            DraftGenerationManager(applicationContext).enqueueDraft(text)
            Toast.makeText(applicationContext, "Generating - please see MasterKi app", Toast.LENGTH_SHORT).show()
        }

        finish()
    }
}
