/*
 * Shows a one-button alert for a verified purchase. The title and body are chosen by
 * result.isReserved(), and both bodies insert result.currentDays. In the reserved case that number
 * is the days left on the current subscription; otherwise it is the remaining days of the plan
 * just activated.
 */
package com.example.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.AppViewModel
import com.example.ui.theme.AppTheme

/**
 * Outcome of a verified purchase: activated now, or reserved to start after the current
 * subscription ends.
 */
@Composable
fun PurchaseSuccessDialog(result: AppViewModel.PurchaseSuccessResult, onDismiss: () -> Unit) {
    val colors = AppTheme.colors
    // A dismiss request and the confirm button both call onDismiss, so the caller handles a single
    // close path.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("purchase_success_dialog"),
        containerColor = colors.dialogBackground,
        title = {
            Text(
                text = if (result.isReserved()) "اشتراک رزرو گردید 🎉" else "پرداخت تایید شد",
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Text(
                text = if (result.isReserved()) {
                    "پرداخت با موفقیت انجام شد و در بخش اشتراک‌های رزرو ذخیره گردید. اشتراک فعلی شما ${result.currentDays} روز دیگر اعتبار دارد."
                } else {
                    "اشتراک شما فعال گردید. روزهای باقی‌مانده: ${result.currentDays}"
                },
                color = colors.textSecondary
            )
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "متوجه شدم", color = colors.primary)
            }
        }
    )
}
