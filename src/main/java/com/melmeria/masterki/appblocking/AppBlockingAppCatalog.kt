/*
 * Builds the list of launchable apps a user can pick to block, with a fixed set of popular
 * packages first and the rest ordered by recent use, then by label. listApps asks the package
 * manager for launcher activities and keys them by package. It takes last-use times from usageMap,
 * splits popular from other packages, and maps each one to an AppBlockingSelectableApp. If the
 * usage-stats service is missing, usageMap is empty and the other apps sort by label only.
 */
package com.melmeria.masterki.appblocking

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent

object AppBlockingAppCatalog {
    /**
     * The order of this list is the order of popular apps at the top of the result; entries with
     * no launcher activity are dropped by the filter in listApps.
     */
    private val popularPackages = listOf(
        "com.instagram.android",
        "com.google.android.youtube",
        "com.twitter.android",
        "com.zhiliaoapp.musically",
        "com.snapchat.android",
        "com.reddit.frontpage",
        "com.facebook.katana",
        "com.facebook.orca",
        "com.whatsapp",
        "com.discord",
        "com.linkedin.android"
    )

    fun listApps(context: Context): List<AppBlockingSelectableApp> {
        val packageManager = context.packageManager
        // Launchable apps, excluding this app and AnkiDroid itself.
        val launcherApps = packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            0
        )
            .mapNotNull { resolveInfo ->
                val packageName = resolveInfo.activityInfo.packageName
                // Skips this app's own package and the excluded review-app package, so neither can
                // be chosen for blocking.
                if (packageName == context.packageName || packageName == "com.ichi2.anki") {
                    return@mapNotNull null
                }
                // When a package has several launcher activities, toMap keeps the last pair, so
                // each package appears once.
                packageName to resolveInfo
            }
            .toMap()

        val usageMap = usageMap(context)
        val popular = popularPackages.filter(launcherApps::containsKey)
        // A set difference, so a popular package is never listed twice.
        val others = launcherApps.keys - popular.toSet()
        // Most recently used first, then alphabetically by label.
        val sortedOthers = others.sortedWith(
            compareByDescending<String> { usageMap[it] ?: 0L }
                .thenBy { launcherApps.getValue(it).loadLabel(packageManager).toString().lowercase() }
        )

        // getValue cannot fail here, because every package in both lists came from the keys of
        // launcherApps.
        return (popular + sortedOthers).map { packageName ->
            val resolveInfo = launcherApps.getValue(packageName)
            AppBlockingSelectableApp(
                packageName = packageName,
                label = resolveInfo.loadLabel(packageManager).toString(),
                isPopular = packageName in popularPackages
            )
        }
    }

    // Last time each package was used within the past 30 days.
    private fun usageMap(context: Context): Map<String, Long> {
        // A failed cast returns an empty map, so every other app gets 0 and falls back to label
        // order.
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return emptyMap()
        val end = System.currentTimeMillis()
        // 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
        val begin = end - 30L * 24L * 60L * 60L * 1000L
        return buildMap {
            // Monthly buckets can report the same package more than once, so only the latest
            // lastTimeUsed is kept.
            usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_MONTHLY, begin, end).forEach { usageStats ->
                val previous = this[usageStats.packageName] ?: 0L
                // For example, entries of 100 and 250 for one package leave 250 in the map.
                if (usageStats.lastTimeUsed > previous) {
                    this[usageStats.packageName] = usageStats.lastTimeUsed
                }
            }
        }
    }
}
