/*
 * Reports a failed reserved-subscription activation to the optional callback, using the exception
 * message or a fixed fallback.
 */
package com.example.ui

class ReservedSubscriptionFailure(
    private val onComplete: ((Boolean, String) -> Unit)?,
    private val e: Exception
) {
    operator fun invoke() {
        onComplete?.invoke(false, e.message ?: "خطا در فعال‌سازی اشتراک رزرو")
    }
}
