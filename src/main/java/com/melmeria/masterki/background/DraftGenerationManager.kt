/*
 * Generates card drafts in a WorkManager job and publishes its state as a JSON snapshot stored in
 * SharedPreferences. enqueueDraft writes a RUNNING snapshot and queues a DraftGenerationWorker
 * under one unique work name. The worker calls the backend, appends the cards to
 * PendingReviewStore, and writes a SUCCEEDED or FAILED snapshot. The manager's preference listener
 * reloads the snapshot whenever that key changes, so snapshots follows the worker's writes without
 * any direct link between them. Canceled request ids are kept as a string set in the same
 * preferences, and the worker checks that set before and after its network call.
 */
package com.melmeria.masterki.background

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.melmeria.masterki.data.BackendRepository
import com.melmeria.masterki.data.CardDraftResponse
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class DraftGenerationManager(private val appContext: Context) : DraftGenerationDataSource {
    /**
     * The listener is held in a field because SharedPreferences keeps only weak references to
     * registered listeners.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Starts from the stored snapshot, so a result that a worker wrote before this manager existed
     * is visible at once.
     */
    private val _snapshots = MutableStateFlow(loadSnapshot(appContext))
    override val snapshots: StateFlow<DraftGenerationSnapshot> = _snapshots.asStateFlow()

    private val listener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                // Only snapshot writes trigger a reload; changes to the canceled-id set under the
                // same preferences are ignored here.
                KEY_SNAPSHOT -> _snapshots.value = loadSnapshot(appContext)
            }
        }

    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun enqueueDraft(
        text: String,
        customInstruction: String?,
    ): String {
        val requestId = UUID.randomUUID().toString()
        // Makes sure the new id is not marked canceled before the worker can check it.
        removeCanceledRequestId(appContext, requestId)
        // The RUNNING snapshot is written before the work is queued, so observers see progress at
        // once; it replaces any previous snapshot, including its cards.
        persistSnapshot(appContext, DraftGenerationSnapshot(requestId = requestId, status = "RUNNING"))

        val inputData =
            Data.Builder()
                .putString(KEY_REQUEST_ID_INPUT, requestId)
                .putString(KEY_TEXT_INPUT, text)
                .putString(KEY_CUSTOM_INSTRUCTION_INPUT, customInstruction?.trim().orEmpty())
                .build()

        val request =
            OneTimeWorkRequestBuilder<DraftGenerationWorker>()
                .setInputData(inputData)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .addTag("draft_generation")
                .build()

        // APPEND_OR_REPLACE queues this request behind any unfinished draft work, so drafts run
        // one at a time. If the existing chain has already failed or been canceled, it is
        // replaced. Appended work depends on its predecessor, so a failure result from one worker
        // also fails the ones queued after it.
        WorkManager.getInstance(appContext)
            .enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )

        return requestId
    }

    override fun clear() {
        persistSnapshot(appContext, DraftGenerationSnapshot())
    }

    /**
     * cancelUniqueWork cancels every request queued under the unique name, not only the one whose
     * id is given.
     */
    override fun cancelDraft(requestId: String?) {
        if (requestId != null) {
            // The mark lets a worker that still receives a backend result drop that result instead
            // of storing its cards.
            addCanceledRequestId(appContext, requestId)
        }
        WorkManager.getInstance(appContext).cancelUniqueWork(UNIQUE_WORK_NAME)
        clear()
    }

    class DraftGenerationWorker(
        appContext: Context,
        params: WorkerParameters,
    ) : CoroutineWorker(appContext, params) {
        override suspend fun doWork(): Result {
            val requestId = inputData.getString(KEY_REQUEST_ID_INPUT).orEmpty()
            val text = inputData.getString(KEY_TEXT_INPUT)?.trim().orEmpty()
            val customInstruction = inputData.getString(KEY_CUSTOM_INSTRUCTION_INPUT)?.trim().orEmpty()

            // A missing id or blank text ends as a FAILED snapshot; with a missing id, that
            // snapshot carries an empty requestId.
            if (requestId.isBlank() || text.isBlank()) {
                val message = "No text provided for background generation."
                persistSnapshot(applicationContext, snapshotForFailure(requestId, message))
                return Result.failure()
            }

            // If the draft was canceled before it started, the snapshot goes back to the default,
            // and the id is removed so the canceled set does not keep growing.
            if (isCanceled(applicationContext, requestId)) {
                persistSnapshot(applicationContext, DraftGenerationSnapshot())
                removeCanceledRequestId(applicationContext, requestId)
                return Result.failure()
            }

            val repository = BackendRepository()
            // An empty instruction, from either a null or a blank input, is sent as null.
            val result = repository.draftMultiCards(text, customInstruction.takeIf { it.isNotBlank() })
            // On success, cards are appended to PendingReviewStore before the SUCCEEDED snapshot
            // is written. On failure, the exception message, or a generic text when it has none,
            // becomes the snapshot error.
            return result.fold(
                onSuccess = { cards ->
                    // The draft may have been canceled while the request was in flight.
                    if (isCanceled(applicationContext, requestId)) {
                        persistSnapshot(applicationContext, DraftGenerationSnapshot())
                        removeCanceledRequestId(applicationContext, requestId)
                        return@fold Result.failure()
                    }
                    PendingReviewStore(applicationContext).appendDrafts(cards)
                    persistSnapshot(
                        applicationContext,
                        DraftGenerationSnapshot(
                            requestId = requestId,
                            status = "SUCCEEDED",
                            cards = cards,
                        ),
                    )
                    Result.success()
                },
                onFailure = { error ->
                    val message = error.message ?: "Failed to create card drafts."
                    persistSnapshot(applicationContext, snapshotForFailure(requestId, message))
                    Result.failure()
                },
            )
        }
    }

    companion object {
        private const val PREFS_NAME = "draft_generation"
        private const val KEY_SNAPSHOT = "snapshot_json"
        private const val KEY_REQUEST_ID_INPUT = "request_id"
        private const val KEY_TEXT_INPUT = "text"
        private const val KEY_CUSTOM_INSTRUCTION_INPUT = "custom_instruction"
        private const val KEY_CANCELED_REQUEST_IDS = "canceled_request_ids"
        private const val UNIQUE_WORK_NAME = "draft_generation"

        /**
         * apply updates the in-memory preferences at once and writes them to disk asynchronously;
         * any live manager's listener then reloads snapshots.
         */
        fun persistSnapshot(
            context: Context,
            snapshot: DraftGenerationSnapshot,
        ) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SNAPSHOT, serializeSnapshot(snapshot).toString())
                .apply()
        }

        /**
         * A missing key or unparsable JSON both give a default snapshot rather than an exception.
         */
        fun loadSnapshot(context: Context): DraftGenerationSnapshot {
            val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SNAPSHOT, null)
                ?: return DraftGenerationSnapshot()

            return try {
                deserializeSnapshot(JSONObject(raw))
            } catch (_: Exception) {
                DraftGenerationSnapshot()
            }
        }

        /**
         * org.json's put with a null value removes the key, so a snapshot whose error is null is
         * stored without an "error" entry.
         */
        private fun serializeSnapshot(snapshot: DraftGenerationSnapshot): JSONObject {
            val cardsArray = JSONArray()
            snapshot.cards.forEach { card ->
                cardsArray.put(
                    JSONObject()
                        .put("front", card.front)
                        .put("back", card.back)
                        .put("imagePrompt", card.imagePrompt),
                )
            }

            return JSONObject()
                .put("requestId", snapshot.requestId)
                .put("status", snapshot.status)
                .put("error", snapshot.error)
                .put("cards", cardsArray)
        }

        /**
         * Missing strings read as empty, and a missing status reads as IDLE. Cards entries that
         * are not objects are skipped. For example, {"status":"FAILED","error":"x"} gives
         * requestId "", status FAILED, no cards and error "x", while an absent or blank error
         * becomes null.
         */
        private fun deserializeSnapshot(payload: JSONObject): DraftGenerationSnapshot {
            val cardsPayload = payload.optJSONArray("cards") ?: JSONArray()
            val cards = mutableListOf<CardDraftResponse>()
            for (index in 0 until cardsPayload.length()) {
                val card = cardsPayload.optJSONObject(index) ?: continue
                cards.add(
                    CardDraftResponse(
                        front = card.optString("front"),
                        back = card.optString("back"),
                        imagePrompt = card.optString("imagePrompt"),
                    ),
                )
            }
            return DraftGenerationSnapshot(
                requestId = payload.optString("requestId"),
                status = payload.optString("status", "IDLE"),
                cards = cards,
                error = payload.optString("error").ifBlank { null },
            )
        }

        private fun snapshotForFailure(
            requestId: String,
            message: String,
        ): DraftGenerationSnapshot {
            return DraftGenerationSnapshot(
                requestId = requestId,
                status = "FAILED",
                error = message,
            )
        }

        /**
         * The set returned by getStringSet must not be modified in place, so a copy is edited and
         * written back.
         */
        private fun addCanceledRequestId(
            context: Context,
            requestId: String,
        ) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val current = prefs.getStringSet(KEY_CANCELED_REQUEST_IDS, emptySet()) ?: emptySet()
            val updated = current.toMutableSet().apply { add(requestId) }
            prefs.edit().putStringSet(KEY_CANCELED_REQUEST_IDS, updated).apply()
        }

        private fun removeCanceledRequestId(
            context: Context,
            requestId: String,
        ) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val current = prefs.getStringSet(KEY_CANCELED_REQUEST_IDS, emptySet()) ?: emptySet()
            val updated = current.toMutableSet()
            // The preferences are written only when the id was actually present.
            if (updated.remove(requestId)) {
                prefs.edit().putStringSet(KEY_CANCELED_REQUEST_IDS, updated).apply()
            }
        }

        private fun isCanceled(
            context: Context,
            requestId: String,
        ): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val current = prefs.getStringSet(KEY_CANCELED_REQUEST_IDS, emptySet()) ?: emptySet()
            return current.contains(requestId)
        }
    }
}
