/*
 * Drives the app-blocking monitor service end to end under Robolectric, with one deck holding a
 * due card, one blocked package and every grant in place. A foreground event for that package then
 * arrives. The first service run must start the blocker activity. After the cards are pushed a day
 * ahead, a fresh service run must start nothing, because the deck counts are read again on each
 * start.
 */
package com.melmeria.masterki.appblocking

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.Process
import com.melmeria.masterki.stubs.StandIns
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class AppBlockingMonitorServiceTest {
    @get:Rule val standIns = StandIns()

    @Test
    fun opensTheBlockerOverABlockedAppUntilTheDeckIsDone() {
        val app = standIns.app
        val game = "com.example.game"
        val deckId = standIns.addDeck("Spanish", "gato" to "cat")
        AppBlockingStore(app).apply {
            setEnabled(true)
            setSelectedDeckIds(setOf(deckId))
            setBlockedPackages(setOf(game))
        }
        // All three grants are given so that no missing-permission case stops the monitor before
        // it looks at usage events.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))

        // The service reads the wall clock, so the app comes to the front now, within its 5 s window.
        usage.addEvent(game, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        val monitor = Robolectric.buildService(AppBlockingMonitorService::class.java).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(AppBlockingBlockerActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        monitor.destroy()

        // The card is answered: the monitor, started again, reads the decks and lets the app be.
        standIns.ankiDroid.cards.forEach { it.due = System.currentTimeMillis() + 86_400_000L }
        Robolectric.buildService(AppBlockingMonitorService::class.java).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
