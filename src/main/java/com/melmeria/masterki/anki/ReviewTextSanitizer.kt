/*
 * Reduces card text to plain editable text. Each candidate is entity-decoded, break and block tags
 * become newlines, media and all other tags are dropped, and runs of blank lines shrink to one.
 */
package com.melmeria.masterki.anki

internal fun reviewHtmlToEditableText(plainText: String, htmlText: String): String {
    val candidates = buildList {
        if (plainText.isNotBlank()) add(plainText)
        if (htmlText.isNotBlank()) add(htmlText)
    }

    // The first candidate still non-blank after sanitizing wins, so plain text made only of a
    // sound tag falls back to the HTML.
    candidates.forEach { candidate ->
        val sanitized = sanitizeReviewTextCandidate(candidate)
        if (sanitized.isNotBlank()) return sanitized
    }
    return ""
}

private fun sanitizeReviewTextCandidate(candidate: String): String {
    if (candidate.isBlank()) return ""
    var sanitized = candidate.trim()

    // Two passes unwrap double-escaped markup, e.g. "&amp;lt;br&amp;gt;" becomes "<br>" and then a
    // newline.
    repeat(2) {
        sanitized = decodeBasicHtmlEntities(sanitized)
    }

    // Breaks become newlines before tags are stripped, so "<p>a</p><p>b</p>" turns into
    // "\na\n\nb\n" and finally "a\n\nb".
    sanitized = lineBreakTagRegex.replace(sanitized, "\n")
    sanitized = blockTagRegex.replace(sanitized, "\n")

    // Audio elements are removed with their inner content, unlike the generic tag strip, which
    // keeps text between tags.
    mediaTagRegexes.forEach { regex ->
        sanitized = regex.replace(sanitized, "")
    }
    sanitized = anyTagRegex.replace(sanitized, "")

    // Entities revealed only after tag removal are decoded here and never stripped again;
    // non-breaking spaces become spaces and each line loses trailing whitespace.
    sanitized = decodeBasicHtmlEntities(sanitized)
        .replace('\u00A0', ' ')
        .lines()
        .joinToString("\n") { it.trimEnd() }

    sanitized = excessiveBlankLinesRegex.replace(sanitized, "\n\n")
    return sanitized.trim()
}

/**
 * "&amp;" is replaced last, so "&amp;lt;" yields "&lt;" rather than "<" in one pass.
 */
private fun decodeBasicHtmlEntities(input: String): String {
    return input
        .replace("&nbsp;", " ", ignoreCase = true)
        .replace("&lt;", "<", ignoreCase = true)
        .replace("&gt;", ">", ignoreCase = true)
        .replace("&quot;", "\"", ignoreCase = true)
        .replace("&#39;", "'", ignoreCase = true)
        .replace("&amp;", "&", ignoreCase = true)
}

private val lineBreakTagRegex = Regex("(?i)<br\\s*/?>")
private val blockTagRegex = Regex("(?i)</?(div|p|li|ul|ol|blockquote|section|article|header|footer|h[1-6]|tr|table)[^>]*>")
private val mediaTagRegexes = listOf(
    Regex("(?is)<img\\b[^>]*>"),
    Regex("(?is)<audio\\b[\\s\\S]*?</audio>"),
    Regex("(?i)\\[sound:[^\\]]+\\]"),
)
private val anyTagRegex = Regex("(?is)<[^>]+>")
private val excessiveBlankLinesRegex = Regex("\\n{3,}")
