/*
 * Renders the body of a dialog in which the user edits an image prompt and starts image
 * generation. The caller owns the prompt text in promptField and the busy flag isGeneratingPrompt.
 * Each edit is written back into that state and its plain text is passed on through
 * onPromptChange. Generation can start from the Generate button or the keyboard's Done action, and
 * both hide the soft keyboard before calling onGenerate.
 */
package com.melmeria.masterki.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Instances are called like a composable through invoke; isGeneratingPrompt is fixed at
 * construction, so a new instance is needed for a change in it to be drawn.
 */
internal class ImagePromptDialogContent(
	private val isGeneratingPrompt: Boolean,
	private val focusRequester: FocusRequester,
	private val keyboardController: SoftwareKeyboardController?,
	private val onGenerate: () -> Unit,
	private val onPromptChange: (String) -> Unit,
	private val promptField: MutableState<TextFieldValue>,
) {
	@Composable
	operator fun invoke() {
		Column(
			modifier = Modifier
				.fillMaxWidth()
				.padding(20.dp),
			verticalArrangement = Arrangement.spacedBy(16.dp),
			horizontalAlignment = Alignment.Start,
		) {
			Row(
				modifier = Modifier
					.fillMaxWidth(),
				horizontalArrangement = Arrangement.SpaceBetween,
				verticalAlignment = Alignment.CenterVertically,
			) {
				Text(
					text = "Generate image",
					fontWeight = FontWeight.SemiBold,
					style = MaterialTheme.typography.titleMedium,
				)
				// Enabled only when the prompt has non-whitespace text and nothing is generating;
				// a prompt of three spaces keeps it disabled.
				TextButton(
					onClick = {
						keyboardController?.hide()
						onGenerate()
					},
					enabled = promptField.value.text.isNotBlank() && !isGeneratingPrompt,
				) {
					Text("Generate")
				}
			}
			if (isGeneratingPrompt) {
				Row(
					horizontalArrangement = Arrangement.spacedBy(8.dp),
					verticalAlignment = Alignment.CenterVertically,
				) {
					CircularProgressIndicator(
						modifier = Modifier.size(16.dp),
						strokeWidth = 2.dp,
					)
					Text(
						text = "Generating visual image prompt...",
						color = MaterialTheme.colorScheme.onSurfaceVariant,
						style = MaterialTheme.typography.bodySmall,
					)
				}
			}
			// The field writes promptField before calling onPromptChange, so the callback sees the
			// state already updated; focusRequester must be attached here before the caller
			// requests focus.
			OutlinedTextField(
				value = promptField.value,
				onValueChange = {
					promptField.value = it
					onPromptChange(it.text)
				},
				modifier = Modifier
					.fillMaxWidth()
					.focusRequester(focusRequester),
				enabled = !isGeneratingPrompt,
				label = { Text("Image prompt") },
				keyboardOptions = KeyboardOptions(
					imeAction = ImeAction.Done,
				),
				keyboardActions = KeyboardActions(
					// "Done" only generates when the button would be enabled
					onDone = {
						if (promptField.value.text.isNotBlank() && !isGeneratingPrompt) {
							// Hides the keyboard before onGenerate, in the same order as the
							// button.
							keyboardController?.hide()
							onGenerate()
						}
					},
				),
				minLines = 4,
			)
		}
	}
}
