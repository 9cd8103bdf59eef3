package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.AppViewModel
import com.example.ui.theme.AppTheme

/** Appended by the spoiler-tag button; the cursor is put between the tags. */
private const val SPOILER_OPEN_TAG = "[spoiler title=\"اسپویلر\"]"
private const val SPOILER_CLOSE_TAG = "[/spoiler]"

/**
 * The comment form: name, e-mail, text and a spoiler-tag button. Used once at the top of the
 * comments (replyingToCommentId null) and inline under a comment being answered. An empty text is
 * refused before anything is sent.
 */
@Composable
fun CommentInputForm(
    currentContentId: Int,
    viewModel: AppViewModel,
    replyingToCommentId: Int? = null,
    replyingToAuthor: String? = null,
    onCancel: () -> Unit = {},
    onSubmit: () -> Unit = {}
) {
    val colors = AppTheme.colors
    val isSubmitting by viewModel.isSubmittingComment.collectAsState()
    var authorName by rememberSaveable { mutableStateOf("") }
    var authorEmail by rememberSaveable { mutableStateOf("") }
    var text by remember { mutableStateOf(TextFieldValue("")) }
    var resultMessage by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(colors.cardBackground)
            .border(0.5.dp, colors.cardBorder, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (replyingToCommentId != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "پاسخ به ${replyingToAuthor.orEmpty()}",
                    color = colors.secondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onCancel, modifier = Modifier.size(28.dp), content = DetailsScreenSingletons.cancelReplyIcon)
            }
        }
        OutlinedTextField(
            value = authorName,
            onValueChange = { authorName = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = DetailsScreenSingletons.authorNamePlaceholder,
            leadingIcon = DetailsScreenSingletons.authorNameIcon,
            singleLine = true
        )
        OutlinedTextField(
            value = authorEmail,
            onValueChange = { authorEmail = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("ایمیل (نمایش داده نمی‌شود)", fontSize = 11.sp, color = colors.textSecondary) },
            leadingIcon = DetailsScreenSingletons.authorEmailIcon,
            singleLine = true
        )
        OutlinedTextField(
            value = text,
            onValueChange = { text = it; resultMessage = null },
            modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp),
            placeholder = DetailsScreenSingletons.commentTextPlaceholder
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        val before = text.text.let { if (it.isBlank() || it.endsWith("\n")) it else it + "\n" } + SPOILER_OPEN_TAG
                        text = TextFieldValue(before + SPOILER_CLOSE_TAG, TextRange(before.length))
                    }
            ) {
                DetailsScreenSingletons.spoilerTagButtonContent()
            }
            Button(
                onClick = {
                    if (text.text.isBlank()) {
                        resultMessage = false to "متن دیدگاه نمی‌تواند خالی باشد."
                    } else {
                        viewModel.submitComment(
                            currentContentId,
                            replyingToCommentId ?: 0,
                            authorName.trim(),
                            authorEmail.trim(),
                            text.text.trim()
                        ) { success, message ->
                            resultMessage = success to message
                            if (success) {
                                text = TextFieldValue("")
                                onSubmit()
                            }
                        }
                    }
                },
                enabled = !isSubmitting,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
            ) {
                if (isSubmitting) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text(if (replyingToCommentId != null) "ارسال پاسخ" else "ارسال دیدگاه", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        resultMessage?.let { (success, message) ->
            Spacer(Modifier.height(2.dp))
            Text(message, color = if (success) colors.accentGreen else colors.error, fontSize = 11.sp)
        }
    }
}
