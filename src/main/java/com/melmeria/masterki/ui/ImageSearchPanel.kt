/*
 * Renders image search entirely from ComposerUiState and sends every action out through callbacks;
 * it holds no state of its own. Typing, searching, selecting a result, paging and importing each
 * map to one callback. The parent updates the query, results, selected ids and flags, and the
 * panel recomposes. Buttons that start work are disabled while the matching flag is set, so this
 * panel cannot start a second search or import while one runs.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Internet image search for the current card: query, results to select, more results, add the selected. */
@Composable
internal fun ImageSearchPanel(
    state: ComposerViewModel.ComposerUiState,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onToggleImage: (String) -> Unit,
    onLoadMore: () -> Unit,
    onAddSelected: () -> Unit,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = state.imageSearchQuery,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search images") },
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the Search button is disabled while loading; the query can still be edited.
            Button(onClick = onSearch, enabled = !state.imageSearchLoading) { Text("Search") }
            TextButton(onClick = onClose) { Text("Close") }
        }
        state.imageSearchError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.weight(1f, fill = false),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id ties each cell, including its decoded thumbnail, to its result when
            // more results are appended. Ids must be unique, because a lazy grid does not accept
            // duplicate keys.
            items(state.imageSearchItems, key = { it.id }) { item ->
                val selected = item.id in state.imageSearchSelectedIds
                // A selected cell is marked twice: with a 3 dp primary-colour border instead of a
                // 1 dp outline, and with a check mark before its title.
                Column(
                    modifier = Modifier
                        .border(if (selected) 3.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
                        .clickable { onToggleImage(item.id) },
                ) {
                    // The thumbnail URL is passed as a string, so EditDialogImage picks its loader
                    // from the URL's scheme. The modifier keeps each cell square.
                    EditDialogImage(item.thumbUrl, Modifier.fillMaxWidth().aspectRatio(1f))
                    Text((if (selected) "✓ " else "") + item.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        if (state.imageSearchLoading) CircularProgressIndicator()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (state.imageSearchHasMore) {
                // More results appears only while imageSearchHasMore is true, and it is disabled
                // while a page is loading.
                OutlinedButton(onClick = onLoadMore, enabled = !state.imageSearchLoading) { Text("More results") }
            }
            // Add needs at least one selection and no import in progress. The label shows the
            // count, for example "Add 2 selected" for two selected ids.
            Button(
                onClick = onAddSelected,
                enabled = state.imageSearchSelectedIds.isNotEmpty() && !state.isImportingSearchImages,
            ) { Text(if (state.isImportingSearchImages) "Adding..." else "Add ${state.imageSearchSelectedIds.size} selected") }
        }
    }
}
