package com.melmeria.masterki.anki

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.UUID

// ─── Pure‑JVM helpers ────────────────────────────────────────────────────────

fun pickQueuedReviewCardKey(
    queuedKeys: List<Pair<Long, Int>>,
    lastAnsweredCardKey: Pair<Long, Int>?,
): Pair<Long, Int>? =
    queuedKeys.firstOrNull { it != lastAnsweredCardKey }
        ?: queuedKeys.firstOrNull().takeIf { it != lastAnsweredCardKey }

fun buildImageHtmlSnippet(src: String): String = "<img src=\"$src\" alt=\"Card image\">"

fun buildAudioHtmlSnippet(src: String): String = "<audio controls src=\"$src\"></audio>"

/**
 * The prefix is joined to a random UUID with no extension added.
 */
fun buildPreferredImportedMediaName(prefix: String): String = "$prefix-${UUID.randomUUID()}"

val AnkiDroidManager.MediaKind.ankiMediaType: String
    get() =
        when (this) {
            AnkiDroidManager.MediaKind.IMAGE -> "image"
            AnkiDroidManager.MediaKind.AUDIO -> "audio"
        }

fun extractImportedMediaName(
    importedReference: String,
    mediaKind: AnkiDroidManager.MediaKind,
): String? =
    when (mediaKind) {
        // The src attribute must directly follow "img" for a match.
        AnkiDroidManager.MediaKind.IMAGE ->
            Regex("""<img\s+src="([^"]+)""", RegexOption.IGNORE_CASE)
                .find(importedReference)
                ?.groupValues
                ?.getOrNull(1)
        AnkiDroidManager.MediaKind.AUDIO ->
            Regex("""\[sound:([^\]]+)]""", RegexOption.IGNORE_CASE)
                .find(importedReference)
                ?.groupValues
                ?.getOrNull(1)
    }

fun mergeRenderedHtmlWithSavedMedia(
    renderedHtml: String,
    rawBackField: String,
    mediaFiles: List<String> = emptyList(),
): String {
    val savedMedia = extractStandaloneMediaSnippets(rawBackField)
    if (savedMedia.isEmpty()) return renderedHtml
    var merged = renderedHtml
    savedMedia.forEach { snippet ->
        val normalizedSnippet = normalizeSavedMediaSnippetForRenderedHtml(snippet, mediaFiles) ?: snippet
        // Containment also matches by collapsed filename, so a differently encoded src for the
        // same file is not appended twice.
        if (!renderedHtmlContainsMediaSnippet(merged, normalizedSnippet)) {
            merged = if (merged.isBlank()) normalizedSnippet else "$merged<br>$normalizedSnippet"
        }
    }
    return merged
}

fun buildReviewAnswerHtml(
    renderedAnswerHtml: String,
    rawBackField: String,
    mediaFiles: List<String> = emptyList(),
): String {
    // The raw back field wins over the rendered answer whenever it is non-blank. Its media is then
    // normalized to the rendered form before missing items are appended.
    val preferredHtml = rawBackField.ifBlank { renderedAnswerHtml }
    val normalizedPreferredHtml = normalizeSavedMediaMarkupForRenderedHtml(preferredHtml, mediaFiles)
    return mergeRenderedHtmlWithSavedMedia(normalizedPreferredHtml, rawBackField, mediaFiles)
}

/**
 * Split points are tried in a fixed order: the hr with id "answer", then any hr, then the question
 * HTML, then the question text. A step that would leave nothing falls through or returns the
 * input.
 */
fun stripQuestionSectionFromRenderedAnswerHtml(
    renderedAnswerHtml: String,
    questionHtml: String,
    questionText: String,
): String {
    if (renderedAnswerHtml.isBlank()) return renderedAnswerHtml

    val answerIdHrMatch =
        Regex(
            pattern = """<hr\b[^>]*\bid\s*=\s*["']answer["'][^>]*>""",
            option = RegexOption.IGNORE_CASE,
        ).find(renderedAnswerHtml)
    if (answerIdHrMatch != null) {
        return renderedAnswerHtml.substring(answerIdHrMatch.range.last + 1)
            .trim()
            .ifBlank { renderedAnswerHtml }
    }

    val genericHrMatch =
        Regex(
            pattern = """<hr\b[^>]*>""",
            option = RegexOption.IGNORE_CASE,
        ).find(renderedAnswerHtml)
    if (genericHrMatch != null) {
        return renderedAnswerHtml.substring(genericHrMatch.range.last + 1)
            .trim()
            .ifBlank { renderedAnswerHtml }
    }

    val normalizedQuestionHtml = questionHtml.trim()
    if (normalizedQuestionHtml.isNotBlank()) {
        val withoutQuestionHtml = renderedAnswerHtml.replaceFirst(normalizedQuestionHtml, "").trim()
        // Removal only counts if it actually changed the text and left something behind.
        if (withoutQuestionHtml.isNotBlank() && withoutQuestionHtml != renderedAnswerHtml.trim()) {
            return withoutQuestionHtml
        }
    }

    val normalizedQuestionText = questionText.trim()
    if (normalizedQuestionText.isNotBlank()) {
        val withoutQuestionText = renderedAnswerHtml.replaceFirst(normalizedQuestionText, "").trim()
        if (withoutQuestionText.isNotBlank() && withoutQuestionText != renderedAnswerHtml.trim()) {
            return withoutQuestionText
        }
    }

    return renderedAnswerHtml
}

fun mergeRenderedMediaSnippetsIntoSavedBack(
    savedBackHtml: String,
    renderedAnswerHtml: String,
): String {
    val renderedMedia = extractStandaloneMediaSnippets(renderedAnswerHtml)
    // Only rendered media missing from the saved back is appended, each separated by "<br>".
    if (renderedMedia.isEmpty()) return savedBackHtml

    var merged = savedBackHtml
    renderedMedia.forEach { snippet ->
        if (!renderedHtmlContainsMediaSnippet(merged, snippet)) {
            merged = if (merged.isBlank()) snippet else "$merged<br>$snippet"
        }
    }
    return merged
}

fun replaceSavedMediaSnippetsWithRenderedMedia(
    savedBackHtml: String,
    renderedAnswerHtml: String,
): String {
    val renderedMedia = extractStandaloneMediaSnippets(renderedAnswerHtml)
    if (renderedMedia.isEmpty()) return savedBackHtml

    // Saved text is kept, but all of its media is replaced by the rendered media. The text comes
    // first, followed by the media joined with "<br>".
    val textOnly = stripStandaloneMediaSnippets(savedBackHtml)
    return buildString {
        if (textOnly.isNotBlank()) {
            append(textOnly)
            append("<br>")
        }
        append(renderedMedia.joinToString("<br>"))
    }
}

private fun normalizeSavedMediaSnippetForRenderedHtml(
    snippet: String,
    mediaFiles: List<String>,
): String? {
    val imageSource = extractImageSourceFromSnippet(snippet)
    if (imageSource != null) {
        val normalizedName =
            resolveSavedImageMediaName(
                source = imageSource,
                mediaFiles = mediaFiles,
            ) ?: return null
        return buildImageHtmlSnippet(normalizedName)
    }

    val audioSource = extractAudioSourceFromSnippet(snippet)
    if (audioSource != null) {
        val normalizedName =
            resolveSavedAudioMediaName(
                source = audioSource,
                mediaFiles = mediaFiles,
            ) ?: return null
        return buildAudioHtmlSnippet(normalizedName)
    }

    return snippet
}

private fun normalizeSavedMediaMarkupForRenderedHtml(
    content: String,
    mediaFiles: List<String>,
): String {
    if (content.isBlank()) return content
    // Each snippet is replaced everywhere it occurs, ignoring case.
    return extractStandaloneMediaSnippets(content).fold(content) { normalized, snippet ->
        val replacement = normalizeSavedMediaSnippetForRenderedHtml(snippet, mediaFiles) ?: snippet
        normalized.replace(snippet, replacement, ignoreCase = true)
    }
}

private fun resolveSavedImageMediaName(
    source: String,
    mediaFiles: List<String>,
): String? {
    // URLDecoder turns '+' into a space and throws on a malformed '%' escape. In that case the raw
    // source is used as is.
    val decoded = runCatching {
        URLDecoder.decode(source, StandardCharsets.UTF_8.name())
    }.getOrDefault(source).trim()
    if (decoded.isBlank()) return null

    // For example, "media/My%20Pic.png#x" resolves to "My Pic.png". A source ending in '/' has an
    // empty last segment, so the whole decoded string is kept.
    val baseName = decoded.substringBefore('?').substringBefore('#').substringAfterLast('/')
        .ifBlank { decoded }
    if (baseName.isBlank()) return null
    // With no media list the base name is returned as is. Otherwise an exact case-insensitive
    // match wins, then a collapsed-key match, then the base name, so the result is non-null from
    // here on.
    if (mediaFiles.isEmpty()) return baseName

    return mediaFiles.firstOrNull { it.equals(baseName, ignoreCase = true) }
        ?: mediaFiles.firstOrNull { collapseMediaFilenameForComparison(it) == collapseMediaFilenameForComparison(baseName) }
        ?: baseName
}

internal fun resolveSavedAudioMediaName(
    source: String,
    mediaFiles: List<String>,
): String? = resolveSavedImageMediaName(source, mediaFiles)

private fun renderedHtmlContainsMediaSnippet(
    renderedHtml: String,
    snippet: String,
): Boolean {
    if (renderedHtml.contains(snippet, ignoreCase = true)) return true

    extractImageSourceFromSnippet(snippet)?.let { imageSource ->
        val snippetKey = normalizeRenderedMediaSourceKey(imageSource)
        // A blank key means no match, and the audio check is skipped.
        if (snippetKey.isBlank()) return false

        return Regex(
            """<img\b[^>]*\bsrc\s*=\s*["']([^"']+)["'][^>]*>""",
            RegexOption.IGNORE_CASE,
        ).findAll(renderedHtml)
            .mapNotNull { match -> match.groupValues.getOrNull(1) }
            .any { source -> normalizeRenderedMediaSourceKey(source) == snippetKey }
    }

    extractAudioSourceFromSnippet(snippet)?.let { audioSource ->
        val snippetKey = normalizeRenderedMediaSourceKey(audioSource)
        if (snippetKey.isBlank()) return false

        return Regex(
            """<(?:audio|source)\b[^>]*\bsrc\s*=\s*["']([^"']+)["'][^>]*>""",
            RegexOption.IGNORE_CASE,
        ).findAll(renderedHtml)
            .mapNotNull { match -> match.groupValues.getOrNull(1) }
            .any { source -> normalizeRenderedMediaSourceKey(source) == snippetKey }
    }

    return false
}

private fun normalizeRenderedMediaSourceKey(source: String): String {
    val decoded = runCatching {
        URLDecoder.decode(source, StandardCharsets.UTF_8.name())
    }.getOrDefault(source).trim()
    if (decoded.isBlank()) return decoded

    val withoutQuery = decoded.substringBefore('?').substringBefore('#')
    val fileName = withoutQuery.substringAfterLast('/').ifBlank { withoutQuery }
    return collapseMediaFilenameForComparison(fileName)
}

fun extractStandaloneMediaSnippets(rawField: String): List<String> =
    listOf(
        Regex("""<img\b[^>]*>""", RegexOption.IGNORE_CASE),
        Regex("""<audio\b[\s\S]*?</audio>""", setOf(RegexOption.IGNORE_CASE)),
        Regex("""\[sound:[^\]]+\]""", RegexOption.IGNORE_CASE),
    ).flatMap { regex ->
        regex.findAll(rawField).map { it.value.trim() }.toList()
    }.distinct()

fun containsLocalReviewImageSource(content: String): Boolean =
    Regex(
        pattern = """<img\b[^>]*\bsrc\s*=\s*["']([^"']+)["'][^>]*>""",
        option = RegexOption.IGNORE_CASE,
    ).findAll(content).any { match ->
        val src = match.groupValues.getOrNull(1).orEmpty()
        // Only http, https and data sources count as remote. Relative paths and anything else
        // count as local.
        src.isNotBlank() &&
            !src.startsWith("http://", ignoreCase = true) &&
            !src.startsWith("https://", ignoreCase = true) &&
            !src.startsWith("data:", ignoreCase = true)
    }

fun extractLocalReviewImageFilenames(content: String): List<String> {
    val filenames = mutableListOf<String>()
    
    // Pattern 1: <img src="filename">
    val imgRegex = Regex("""<img\b[^>]*\bsrc\s*=\s*["']?([^"'\s>]+)["']?[^>]*>""", RegexOption.IGNORE_CASE)
    imgRegex.findAll(content).forEach { match ->
        val src = match.groupValues.getOrNull(1).orEmpty().trim()
        if (src.isNotBlank() && !isRemoteOrDataUrl(src)) {
            resolveSavedImageMediaName(src, emptyList())?.let { filenames.add(it) }
        }
    }
    
    // Pattern 2: [filename.png] or [sound:filename.mp3] or [src=filename.png]
    val bracketRegex = Regex("""\[(?:sound:|src=)?([^\]]+)\]""", RegexOption.IGNORE_CASE)
    bracketRegex.findAll(content).forEach { match ->
        val src = match.groupValues.getOrNull(1).orEmpty().trim()
        if (src.isNotBlank() && isLikelyLocalImageOrAudio(src) && !isRemoteOrDataUrl(src)) {
            filenames.add(src)
        }
    }
    
    // Pattern 3: filename.ext in the text outside <img> tags
    val extRegex = Regex("""[\w\-\.\s\(\)]+\.(?:png|jpg|jpeg|webp|gif|bmp|mp3|m4a|wav|ogg|aac)""", RegexOption.IGNORE_CASE)
    // Image tags are blanked out first so their src values are not collected again by the
    // extension scan.
    val heuristicContent = imgRegex.replace(content, " ")
    extRegex.findAll(heuristicContent).forEach { match ->
        val src = match.value.trim()
        if (src.isNotBlank() && !isRemoteOrDataUrl(src)) {
            filenames.add(src)
        }
    }
    
    // Duplicates are removed by exact, case-sensitive text.
    return filenames.distinct()
}

private fun isRemoteOrDataUrl(src: String): Boolean {
    val lower = src.lowercase()
    return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("data:")
}

private fun isLikelyLocalImageOrAudio(filename: String): Boolean {
    val lower = filename.lowercase()
    return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") ||
            lower.endsWith(".webp") || lower.endsWith(".gif") || lower.endsWith(".bmp") ||
            lower.endsWith(".mp3") || lower.endsWith(".m4a") || lower.endsWith(".wav")
}

fun stripStandaloneMediaSnippets(rawField: String): String {
    var textOnly = rawField
    extractStandaloneMediaSnippets(rawField).forEach { snippet ->
        textOnly = textOnly.replace(snippet, "", ignoreCase = true)
    }
    // Runs of three or more breaks collapse to two, and leading or trailing breaks and whitespace
    // are removed.
    return textOnly
        .replace(Regex("""(?:<br\s*/?>\s*){3,}""", RegexOption.IGNORE_CASE), "<br><br>")
        .replace(Regex("""^(?:\s|<br\s*/?>)+""", RegexOption.IGNORE_CASE), "")
        .replace(Regex("""(?:\s|<br\s*/?>)+$""", RegexOption.IGNORE_CASE), "")
        .trim()
}

fun isImageSnippet(snippet: String): Boolean = extractImageSourceFromSnippet(snippet) != null

fun backFieldContainsImage(backField: String, mediaName: String): Boolean {
    val imageTagPattern = Regex(
        """<img\b[^>]*\bsrc\s*=\s*["'][^"']*${Regex.escape(mediaName)}["'][^>]*>""",
        RegexOption.IGNORE_CASE,
    )
    return imageTagPattern.containsMatchIn(backField)
}

/**
 * This is true whenever the name appears anywhere in the field, bracketed or not.
 */
fun backFieldContainsAudio(backField: String, mediaName: String): Boolean =
    backField.contains("[sound:$mediaName]", ignoreCase = true)
        || backField.contains(mediaName, ignoreCase = true)

fun retainRequestedImageSnippets(
    snippets: List<String>,
    retainedImageSources: List<String>,
): List<String> {
    val retainedImages = retainedImageSources.map(::normalizeMediaSourceForComparison).toSet()
    return snippets.filter { snippet ->
        val imageSource = extractImageSourceFromSnippet(snippet) ?: return@filter true
        normalizeMediaSourceForComparison(imageSource) in retainedImages
    }
}

fun extractImageSourceFromSnippet(snippet: String): String? {
    val regex = Regex("""<img\b[^>]*\bsrc\s*=\s*["']([^"']+)["'][^>]*>""", RegexOption.IGNORE_CASE)
    return regex.find(snippet)?.groupValues?.getOrNull(1)
}

fun extractAudioSourceFromSnippet(snippet: String): String? {
    val bracket = Regex("""\[sound:([^\]]+)]""", RegexOption.IGNORE_CASE).find(snippet)?.groupValues?.getOrNull(1)
    // A sound tag takes precedence over an audio element's src.
    if (bracket != null) return bracket
    
    return Regex("""<audio\b[^>]*\bsrc\s*=\s*["']([^"']+)["'][^>]*>""", RegexOption.IGNORE_CASE)
        .find(snippet)?.groupValues?.getOrNull(1)
}

private fun normalizeMediaSourceForComparison(source: String): String {
    val decoded = runCatching {
        URLDecoder.decode(source, StandardCharsets.UTF_8.name())
    }.getOrDefault(source).trim()
    // A blank source stays blank and matches only other blank sources.
    if (decoded.isBlank()) return decoded
    return collapseMediaFilenameForComparison(decoded)
}

/**
 * Keys drop any query, fragment and directory, then lowercase and remove every dot. For example,
 * "img/Photo.PNG?v=2" becomes "photopng", so names that differ only in dots compare equal.
 */
internal fun collapseMediaFilenameForComparison(filename: String): String =
    filename
        .substringBefore('?')
        .substringBefore('#')
        .substringAfterLast('/')
        .lowercase()
        .replace(".", "")
