// Starts every stand-in for one run of the app under Robolectric (tests and the launcher): the
// AnkiDroid provider, the AI backend and AnkiWeb on loopback, and points the app's settings
// (BuildConfig.BACKEND_BASE_URL, BuildConfig.ANKIWEB_SYNC_BASE_URL) at them. WorkManager gets its
// test initialisation, since Robolectric runs no manifest start-up provider.
package com.melmeria.masterki.stubs

import android.app.Application
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ichi2.anki.FlashCardsContract
import com.melmeria.masterki.BuildConfig
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

class StandIns(private val grantAnkiPermission: Boolean = true) : ExternalResource() {
    lateinit var ankiDroid: AnkiDroidStandIn
    lateinit var backend: BackendStandIn
    lateinit var ankiWeb: AnkiWebStandIn
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val defaults = BuildConfig.BACKEND_BASE_URL to BuildConfig.ANKIWEB_SYNC_BASE_URL

    public override fun before() {
        ankiDroid = AnkiDroidStandIn.install(app)
        backend = BackendStandIn()
        ankiWeb = AnkiWebStandIn(ANKIWEB_USER, ANKIWEB_PASSWORD, mapOf("sun.png" to BackendStandIn.png(1), "moon.png" to BackendStandIn.png(2)))
        if (grantAnkiPermission) shadowOf(app).grantPermissions(FlashCardsContract.READ_WRITE_PERMISSION)
        BuildConfig.BACKEND_BASE_URL = backend.baseUrl
        BuildConfig.ANKIWEB_SYNC_BASE_URL = ankiWeb.baseUrl
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // FileProvider keeps each authority's folders in a static cache; every test has a new cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    public override fun after() {
        BuildConfig.BACKEND_BASE_URL = defaults.first
        BuildConfig.ANKIWEB_SYNC_BASE_URL = defaults.second
        backend.close()
        ankiWeb.close()
    }

    /** A deck with [cards] basic notes (front, back), all new and due. */
    fun addDeck(name: String, vararg cards: Pair<String, String>): Long {
        val deckId = ankiDroid.addDeck(name)
        cards.forEach { (front, back) ->
            val note = ankiDroid.addNote(1L, listOf(front, back))
            ankiDroid.cards.filter { it.noteId == note.id }.forEach { it.deckId = deckId }
        }
        return deckId
    }

    companion object {
        const val ANKIWEB_USER = "ana@example.org"
        const val ANKIWEB_PASSWORD = "secret"
    }
}
