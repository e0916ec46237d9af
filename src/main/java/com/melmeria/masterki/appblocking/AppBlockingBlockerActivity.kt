/*
 * Full-screen block page. On creation it reads, through AnkiDroidManager, the due status of the
 * decks chosen in AppBlockingStore. It then shows the total due, the deck names and a button into
 * review. The status is read once in onCreate and is not refreshed while the page stays open.
 */
package com.melmeria.masterki.appblocking

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melmeria.masterki.MainActivity
import com.melmeria.masterki.anki.AnkiDroidManager

/**
 * Shown by the monitor over a blocked app while the selected decks still have cards due.
 */
class AppBlockingBlockerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val deckStatus = AnkiDroidManager(applicationContext)
            .getDeckDueStatus(AppBlockingStore(this).getSelectedDeckIds())

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Text("This app is blocked", style = MaterialTheme.typography.headlineSmall)
                        Text("Finish your due cards first: ${deckStatus.totalDue} still due.")
                        deckStatus.deckNames.forEach { Text(it) }
                        Button(onClick = ::openReview) {
                            Text("Review now")
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the main activity with the review-mode action, then finishes so back from review does
     * not return to this page.
     */
    private fun openReview() {
        startActivity(
            Intent(this, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_REVIEW_MODE),
        )
        finish()
    }
}
