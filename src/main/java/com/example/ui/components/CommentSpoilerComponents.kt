/*
 * Splits comment text into plain runs and spoiler blocks, and draws each spoiler as a collapsible
 * card. parseCommentContent scans for opening spoiler tags and decides where each block ends, then
 * hands each tag's attribute text to extractSpoilerTitle for a title. The resulting
 * CommentTextPart list is meant to be rendered part by part, with Spoiler parts going to
 * SpoilerItemBlock. That view keeps its own revealed flag and starts collapsed.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.screens.CommentTextPart
import com.example.ui.theme.AppTheme

/**
 * Parses comment text and splits it into normal texts and spoiler blocks.
 * A spoiler without a closing tag ends at the next opening tag or at the end of the text.
 */
fun parseCommentContent(content: String): List<CommentTextPart> {
    // Blank input, including whitespace only, gives an empty list rather than a single Normal
    // part.
    if (content.isBlank()) return emptyList()
    val parts = mutableListOf<CommentTextPart>()
    
    // Look for opening spoiler tags: [spoiler ...attributes...] or [spoiler]
    val openRegex = Regex("\\[spoiler\\b([^\\]]*)\\]", RegexOption.IGNORE_CASE)
    
    // Look for closing spoiler tag: [/spoiler]
    val closeRegex = Regex("\\[/spoiler\\]", RegexOption.IGNORE_CASE)
    
    // lastIndex marks the first character not yet placed in any part; everything before it has
    // been emitted as Normal or Spoiler.
    var lastIndex = 0
    var spoilerMatch = openRegex.find(content, startIndex = 0)
    
    while (spoilerMatch != null) {
        val startTagStart = spoilerMatch.range.first
        val startTagEnd = spoilerMatch.range.last + 1
        // Group 1 holds everything between the word "spoiler" and the closing bracket. For
        // example, [spoiler title="End"] gives ` title="End"`, and a bare [spoiler] gives an empty
        // string.
        val rawAttr = spoilerMatch.groupValues.getOrNull(1) ?: ""
        
        // Find the next closing tag after this opening one; one after the next opening tag closes that one
        val nextCloseMatch = closeRegex.find(content, startIndex = startTagEnd)
        val nextOpenMatch = openRegex.find(content, startIndex = startTagEnd)
        
        val endTagStart: Int
        val endTagEnd: Int
        
        // A closing tag ends this block only if it comes before the next opening tag. In
        // "[spoiler]a[spoiler]b[/spoiler]", the first block therefore ends at the second opening
        // tag and holds just "a".
        if (nextCloseMatch != null && (nextOpenMatch == null || nextCloseMatch.range.first < nextOpenMatch.range.first)) {
            endTagStart = nextCloseMatch.range.first
            endTagEnd = nextCloseMatch.range.last + 1
        } else {
            // If there's no explicit closing tag, consider the next [spoiler] opening tag or EOF
            if (nextOpenMatch != null) {
                endTagStart = nextOpenMatch.range.first
                // The end is set to the start of the next opening tag, not past it, so the next
                // loop pass finds and parses that tag as its own block.
                endTagEnd = nextOpenMatch.range.first
            } else {
                // With no closing or opening tag after it, the spoiler runs to the end of the text
                // and no trailing Normal part follows.
                endTagStart = content.length
                endTagEnd = content.length
            }
        }
        
        // 1. Add text before this spoiler tag
        if (startTagStart > lastIndex) {
            val textBefore = content.substring(lastIndex, startTagStart)
            if (textBefore.isNotEmpty()) {
                parts.add(CommentTextPart.Normal(textBefore))
            }
        }
        
        // 2. Add this spoiler block
        val spoilerTitle = extractSpoilerTitle(rawAttr)
        // The block's text sits between the end of the opening tag and the start of whatever ends
        // it. In "a[spoiler]b[/spoiler]c", the opening tag covers 1..9 and the close starts at 11,
        // so the text is "b" and lastIndex becomes 21.
        val spoilerContentText = content.substring(startTagEnd, endTagStart)
        parts.add(CommentTextPart.Spoiler(spoilerTitle, spoilerContentText))
        
        // 3. Move pointer and search again
        lastIndex = endTagEnd
        // The search resumes after the consumed end tag. A stray [/spoiler] outside any block is
        // never matched as an opener, so it stays inside Normal text.
        spoilerMatch = if (lastIndex < content.length) openRegex.find(content, startIndex = lastIndex) else null
    }
    
    // Add remaining text after last spoiler block
    if (lastIndex < content.length) {
        // This trailing text is what gives the example above its final Normal("c").
        val remainingText = content.substring(lastIndex)
        if (remainingText.isNotEmpty()) {
            parts.add(CommentTextPart.Normal(remainingText))
        }
    }
    
    // Fallback if nothing was added
    if (parts.isEmpty() && content.isNotEmpty()) {
        parts.add(CommentTextPart.Normal(content))
    }
    
    return parts
}

/**
 * Extracts custom spoiler title from attributes.
 */
fun extractSpoilerTitle(rawAttr: String): String {
    // An empty attribute, as from a bare [spoiler], returns the default title. SpoilerItemBlock
    // shows its generic warning label for that string.
    if (rawAttr.isBlank()) return "اسپویلر"
    
    // Convert non-standard quote characters to standard quote characters for cross-regex safety
    var cleaned = rawAttr
        .replace("\u201d", "\"")
        .replace("\u201c", "\"")
        .replace("\u2019", "\"")
        .replace("\u2018", "\"")
        .replace("\u00ab", "\"")
        .replace("\u00bb", "\"")
        .replace("&quot;", "\"")
        .replace("&#8220;", "\"")
        .replace("&#8221;", "\"")
        .replace("&#34;", "\"")
        
    // 1. Try getting with attribute keys: title="..." or title=...
    val titleRegex = Regex("title\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
    // Attempt 1 is a double-quoted title value. Curly and guillemet quotes, both single and
    // double, and HTML-escaped quotes were all turned into plain double quotes above, so
    // title=“End” also matches here.
    var match = titleRegex.find(cleaned)
    if (match != null) {
        val nameInBrackets = match.groupValues[1].trim()
        // An empty quoted value such as title="" fails this check and falls through to the
        // unquoted pattern below.
        if (nameInBrackets.isNotBlank()) return nameInBrackets
    }
    
    // Attempt 2 takes the first run of non-space characters after title=. For title=Two words,
    // this gives only "Two".
    val titleUnquotedRegex = Regex("title\\s*=\\s*([^\\s]+)", RegexOption.IGNORE_CASE)
    match = titleUnquotedRegex.find(cleaned)
    if (match != null) {
        val nameInBrackets = match.groupValues[1].trim()
        if (nameInBrackets.isNotBlank()) return nameInBrackets
    }
    
    // 2. Any inner double quote values
    val quoteValueRegex = Regex("=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
    // Attempt 3 takes the first double-quoted value of any attribute, for example label="Finale".
    match = quoteValueRegex.find(cleaned)
    if (match != null) {
        val nameInBrackets = match.groupValues[1].trim()
        if (nameInBrackets.isNotBlank()) return nameInBrackets
    }
    
    // 3. Just check if the content inside is the title directly
    cleaned = cleaned.trim().removePrefix("=").trim().removeSurrounding("\"").removeSurrounding("'")
    // The values "1" and "true" look like flags rather than titles, so they give the default
    // title.
    if (cleaned.isNotBlank() && cleaned != "1" && cleaned != "true") {
        return cleaned
    }
    
    return "اسپویلر"
}

/**
 * Collapsible spoiler block view for comments.
 * Styled with warning red colors and a reveal animation.
 */
@Composable
fun SpoilerItemBlock(
    title: String,
    hiddenText: String,
    modifier: Modifier = Modifier
) {
    // The revealed flag is kept per call site with remember, so each block starts collapsed and
    // toggles on its own. It is not saved across configuration changes.
    var isRevealed by remember { mutableStateOf(false) }
    val colors = AppTheme.colors
    
    // Warning red styling for spoilers
    val headerBgColor = if (colors.isDark) Color(0xFFB71C1C) else Color(0xFFD32F2F)
    val bodyBgColor = if (colors.isDark) Color(0xFF2B1115) else Color(0xFFFFF4F4)
    val borderColor = if (colors.isDark) Color(0xFFFF5252).copy(alpha = 0.35f) else Color(0xFFFFCDD2)
    val textColor = if (colors.isDark) Color(0xFFF1F5F9) else Color(0xFF1E293B)
    
    // A blank title, or either of the two default spoiler words, gets the fixed warning label. Any
    // other title is shown after a spoiler prefix.
    val displayTitle = when {
        title.isNotBlank() && title != "اسپویل" && title != "اسپویلر" -> "اسپویلر: $title"
        else -> "هشدار اسپویلر (لو رفتن داستان)"
    }
    
    // Clipping and the border use the same 8.dp rounded shape, so the red header background stays
    // inside the rounded outline.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bodyBgColor)
            .border(width = 1.dp, color = borderColor, shape = RoundedCornerShape(8.dp))
    ) {
        // Warning / spoiler bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(headerBgColor)
                .clickable { isRevealed = !isRevealed }
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The left group, a warning icon plus the title, sits opposite the show/hide hint
            // because the header uses SpaceBetween.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = Color.White
                )
                Text(
                    text = displayTitle,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The hint text and the icon below both flip with isRevealed, so the header always
                // names the action the next tap will perform.
                Text(
                    text = if (isRevealed) "مخفی\u200cسازی" else "نمایش متن",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium
                )
                Icon(
                    imageVector = if (isRevealed) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.White
                )
            }
        }
        
        // Reveal content text slide down
        AnimatedVisibility(
            visible = isRevealed,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            // The hidden text is trimmed, so newlines right after the opening tag or before the
            // closing tag do not add blank space inside the card.
            Text(
                text = hiddenText.trim(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                color = textColor,
                fontSize = 12.sp,
                lineHeight = 19.sp
            )
        }
    }
}
