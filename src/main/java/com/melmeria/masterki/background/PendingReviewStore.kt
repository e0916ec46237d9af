/*
 * Keeps a queue of card drafts waiting for review as one JSON string in a private
 * SharedPreferences file, together with per-card edits, the current card position and the chosen
 * deck, and exposes the latest value as a StateFlow. Every write goes through save, which
 * serializes the whole snapshot. A preference-change listener then reloads the stored JSON and
 * pushes it to the flow, so observers see the deserialized form of each write. appendDrafts reads
 * the stored snapshot rather than the flow value and writes back an extended copy. Missing or
 * unparseable JSON always reads back as an empty snapshot.
 */
package com.melmeria.masterki.background

import android.content.Context
import android.content.SharedPreferences
import com.melmeria.masterki.data.CardDraftResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class PendingReviewStore(private val appContext: Context) : PendingReviewStoreDataSource {

    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Loaded synchronously at construction, so collectors get the stored queue at once instead of
     * waiting for the first change.
     */
    private val _snapshots = MutableStateFlow(loadSnapshot(appContext))
    override val snapshots: StateFlow<PendingReviewSnapshot> = _snapshots.asStateFlow()
    /**
     * SharedPreferences keeps change listeners only weakly, so holding it in a field keeps it
     * alive as long as this store.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == KEY_SNAPSHOT) {
            // Re-reads storage rather than reusing the saved object, so the flow carries the
            // clamped, cleaned result of deserialization.
            _snapshots.value = loadSnapshot(appContext)
        }
    }

    init {
        // From here on, each write to the snapshot key through this preferences file triggers the
        // reload above.
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun appendDrafts(drafts: List<CardDraftResponse>) {
        // An empty batch writes nothing, so no change event fires.
        if (drafts.isEmpty()) return

        // apply updates the in-memory preferences immediately, so a save made just before is seen
        // here even if its disk write is still pending; only cards grow, while the current index
        // and deck id are kept, and a blank image prompt becomes null.
        val current = loadSnapshot(appContext)
        save(
            current.copy(
                cards = current.cards + drafts.map { draft ->
                    PendingReviewCard(
                        front = draft.front,
                        back = draft.back,
                        suggestedImagePrompt = draft.imagePrompt.ifBlank { null },
                    )
                },
            ),
        )
    }

    /**
     * Replaces the previous snapshot entirely; apply writes to disk asynchronously.
     */
    override fun save(snapshot: PendingReviewSnapshot) {
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SNAPSHOT, serializeSnapshot(snapshot).toString())
            .apply()
    }

    override fun clear() {
        // Writes an empty snapshot instead of removing the key, so the listener still fires and
        // the flow resets to defaults.
        save(PendingReviewSnapshot())
    }

    companion object {
        private const val PREFS_NAME = "pending_review_queue"
        private const val KEY_SNAPSHOT = "snapshot_json"

        /**
         * Callable without an instance; any parse or type error falls back to a default snapshot
         * instead of throwing.
         */
        fun loadSnapshot(context: Context): PendingReviewSnapshot {
            val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SNAPSHOT, null)
                ?: return PendingReviewSnapshot()

            return try {
                deserializeSnapshot(JSONObject(raw))
            } catch (_: Exception) {
                PendingReviewSnapshot()
            }
        }

        /**
         * org.json drops a key when put gets null, so a null prompt, audio URL or deck id is
         * simply absent from the JSON; deserialization relies on that, turning an empty optString
         * into null and an absent selectedDeckId into null.
         */
        private fun serializeSnapshot(snapshot: PendingReviewSnapshot): JSONObject {
            return JSONObject()
                .put(
                    "cards",
                    JSONArray().apply {
                        snapshot.cards.forEach { card ->
                            put(
                                JSONObject()
                                    .put("front", card.front)
                                    .put("back", card.back)
                                    .put("suggestedImagePrompt", card.suggestedImagePrompt)
                                    .put("audioUrl", card.audioUrl)
                                    .put(
                                        "mnemonicHistory",
                                        JSONArray().apply { card.mnemonicHistory.forEach(::put) },
                                    )
                                    .put("mnemonicHistoryIndex", card.mnemonicHistoryIndex)
                                    .put("addedToAnki", card.addedToAnki)
                                    .put(
                                        "selectedImageUrls",
                                        JSONArray().apply { card.selectedImageUrls.forEach(::put) },
                                    ),
                            )
                        }
                    },
                )
                .put("currentCardIndex", snapshot.currentCardIndex)
                .put("selectedDeckId", snapshot.selectedDeckId)
        }

        private fun deserializeSnapshot(payload: JSONObject): PendingReviewSnapshot {
            // A missing array reads as empty, and entries that are not objects are skipped below.
            val cardsPayload = payload.optJSONArray("cards") ?: JSONArray()
            val cards = buildList {
                for (index in 0 until cardsPayload.length()) {
                    val item = cardsPayload.optJSONObject(index) ?: continue
                    val selectedImagesPayload = item.optJSONArray("selectedImageUrls") ?: JSONArray()
                    val selectedImageUrls = buildList {
                        for (imageIndex in 0 until selectedImagesPayload.length()) {
                            // Blank entries are dropped, so the restored list can be shorter than
                            // the stored one.
                            selectedImagesPayload.optString(imageIndex)
                                .ifBlank { null }
                                ?.let(::add)
                        }
                    }
                    val historyPayload = item.optJSONArray("mnemonicHistory") ?: JSONArray()
                    val mnemonicHistory = buildList {
                        for (historyIndex in 0 until historyPayload.length()) {
                            historyPayload.optString(historyIndex)
                                .ifBlank { null }
                                ?.let(::add)
                        }
                    }
                    // Because blank history entries may be dropped, the stored index is clamped:
                    // with two entries a stored 5 becomes 1, and with an empty history lastIndex
                    // is -1, so any value becomes -1.
                    add(
                        PendingReviewCard(
                            front = item.optString("front"),
                            back = item.optString("back"),
                            suggestedImagePrompt = item.optString("suggestedImagePrompt").ifBlank { null },
                            selectedImageUrls = selectedImageUrls,
                            audioUrl = item.optString("audioUrl").ifBlank { null },
                            mnemonicHistory = mnemonicHistory,
                            // -1 means no mnemonic selected; keep the index within the restored history
                            mnemonicHistoryIndex = item.optInt("mnemonicHistoryIndex", -1)
                                .coerceIn(-1, mnemonicHistory.lastIndex),
                            addedToAnki = item.optBoolean("addedToAnki", false),
                        ),
                    )
                }
            }

            // coerceAtLeast(0) keeps the range valid when there are no cards, since coerceIn would
            // throw for 0..-1; with three cards a stored 7 becomes 2, and an empty list always
            // gives 0.
            return PendingReviewSnapshot(
                cards = cards,
                currentCardIndex = payload.optInt("currentCardIndex", 0).coerceIn(
                    0,
                    (cards.lastIndex).coerceAtLeast(0),
                ),
                selectedDeckId = if (payload.has("selectedDeckId")) payload.optLong("selectedDeckId") else null,
            )
        }
    }
}
