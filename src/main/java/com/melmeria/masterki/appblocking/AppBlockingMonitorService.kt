/*
 * A foreground service that checks once a second which app is in front. It launches a blocker
 * activity when that app is blocked and the selected decks are not yet done. Each check first
 * re-runs AppBlockingMonitorGate against fresh store and permission values, and stops the service
 * once monitoring may not run. Deck completion comes from AnkiDroidManager through
 * AppBlockingDeckAggregator. It is cached for 15 seconds, and the ongoing notification's text is
 * updated on each refresh. A companion flag tracks whether the service runs; start, stop, onCreate
 * and onDestroy all set it.
 */
package com.melmeria.masterki.appblocking

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.melmeria.masterki.MainActivity
import com.melmeria.masterki.anki.AnkiDroidManager

class AppBlockingMonitorService : Service() {
    companion object {
        private const val CHANNEL_ID = "app_blocking_monitor"
        private const val NOTIFICATION_ID = 41
        private const val POLL_INTERVAL_MS = 1000L
        private const val STATUS_CACHE_MS = 15_000L

        /**
         * Volatile, so a write on one thread is seen by reads on another. start sets it before the
         * service has even been created.
         */
        @Volatile private var isRunning = false

        fun isRunning(): Boolean = isRunning

        fun start(context: Context) {
            // If onCreate then fails the gate and stops itself, onDestroy sets the flag back to
            // false.
            isRunning = true
            context.startForegroundService(Intent(context, AppBlockingMonitorService::class.java))
        }

        fun stop(context: Context) {
            isRunning = false
            context.stopService(Intent(context, AppBlockingMonitorService::class.java))
        }

        fun isActive(context: Context): Boolean {
            // Check in-memory flag first (fast path)
            if(isRunning()) return true

            // Fallback: check system for actual running service
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // Matches by fully qualified class name. A null manager or no match gives false.
            return am?.getRunningServices(Int.MAX_VALUE)
                ?.any { it.service.className == AppBlockingMonitorService::class.java.name }
                ?: false
        }
    }

    /**
     * Posts to the main looper, so the poll loop and the cached fields below are only touched on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val store by lazy { AppBlockingStore(applicationContext) }
    private val anki by lazy { AnkiDroidManager(applicationContext) }

    private var cachedDeckComplete = false
    /**
     * Zero makes the first poll refresh at once, since now minus 0 is far above 15 seconds.
     */
    private var lastDeckStatusCheckTime = 0L
    /**
     * Latches once the blocker is launched, so it opens once per visit to a blocked app instead of
     * every second.
     */
    private var isBlockingScreenShown = false
    private var cachedStatusText = "App blocking active"
    /**
     * Reposts itself after each check, giving one check per POLL_INTERVAL_MS until onDestroy
     * removes the callbacks.
     */
    private val pollRunnable =
        object : Runnable {
            override fun run() {
                checkAndBlock()
                handler.postDelayed(this, POLL_INTERVAL_MS)
            }
        }

    override fun onCreate() {
        super.onCreate()
        // When the gate fails, the service stops before creating the channel or entering the
        // foreground.
        if (!monitorDecision().canRun) {
            stopSelf()
            return
        }
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification(cachedStatusText))
        isRunning = true
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        if (!monitorDecision().canRun) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Removing first keeps a single poll chain when start is called again. Without it, each
        // start would add another chain of one-second checks.
        handler.removeCallbacks(pollRunnable)
        handler.post(pollRunnable)
        // The system may recreate the service after killing it, and the gate is checked again
        // then.
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        handler.removeCallbacks(pollRunnable)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Reads the store and permission state anew on each call, so the decision follows settings
     * changes within one poll.
     */
    private fun monitorDecision(): AppBlockingMonitorDecision =
        AppBlockingMonitorGate.evaluate(
            enabled = store.isEnabled,
            hasRequiredPermissions = AppBlockingPermissionHelper.getState(this).allGranted,
            hasSelectedDecks = store.selectedDeckIds.isNotEmpty(),
            hasBlockedPackages = store.blockedPackages.isNotEmpty(),
        )

    private fun checkAndBlock() {
        if (!monitorDecision().canRun) {
            stopSelf()
            return
        }

        // Refresh deck status at most every 15 seconds (not every poll)
        val now = System.currentTimeMillis()
        // Example: last check at 10,000 ms and now at 24,999 gives 14,999, which is under 15,000,
        // so the cached result is kept. At 25,000 ms it refreshes.
        if (now - lastDeckStatusCheckTime >= STATUS_CACHE_MS) {
            refreshDeckStatus()
        }

        val foreground = foregroundPackageName()
        val blockedPackages = store.blockedPackages

        if (foreground != null && foreground in blockedPackages && !cachedDeckComplete) {
            if (!isBlockingScreenShown) {
                isBlockingScreenShown = true
                showBlockingScreen()
            }
        } else if (foreground !in blockedPackages) {
            isBlockingScreenShown = false
        }
    }

    private fun refreshDeckStatus() {
        val selectedDeckIds = store.selectedDeckIds
        val deckStatus = AppBlockingDeckAggregator.aggregate(anki.listReviewDecks(), selectedDeckIds)
        cachedDeckComplete = deckStatus.isComplete
        lastDeckStatusCheckTime = System.currentTimeMillis()

        // Update cached status text
        cachedStatusText = when {
            selectedDeckIds.isEmpty() -> "Select decks to enable app blocking"
            store.blockedPackages.isEmpty() -> "Select apps to block"
            !deckStatus.found -> "Open AnkiDroid and confirm deck access"
            deckStatus.isComplete -> "Selected decks complete - apps unlocked"
            else -> "Due: ${deckStatus.totalDue} cards - selected apps blocked"
        }

        // Update notification with fresh status
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, buildNotification(cachedStatusText))
    }

    /**
     * Looks back 5 seconds and keeps the last MOVE_TO_FOREGROUND event, so the newest switch wins.
     * An app brought to the front longer ago gives no event, and the result is null.
     */
    private fun foregroundPackageName(): String? {
        val manager = getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return null
        val end = System.currentTimeMillis()
        val start = end - 5_000L
        val events = manager.queryEvents(start, end)
        // One Event object is reused, because getNextEvent fills it in place.
        val event = UsageEvents.Event()
        var foreground: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.packageName
            }
        }
        return foreground
    }

    private fun showBlockingScreen() {
        startActivity(
            Intent(this, AppBlockingBlockerActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP with
                // SINGLE_TOP reuses a blocker already on top instead of stacking another.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            },
        )
    }

    private fun createNotificationChannel() {
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "App Blocking",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shows when app blocking is monitoring selected apps"
                setShowBadge(false)
            }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        // Tapping the notification opens MainActivity. Request code 0 and FLAG_IMMUTABLE mean the
        // intent can't be changed by the receiver.
        val openIntent =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("MasterKi")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .build()
    }
}
