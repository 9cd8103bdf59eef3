package com.example.utils

/**
 * Color grading presets for GIFs, with display titles and descriptions.
 */
enum class GifColorGrade(val title: String, val description: String) {
    WARM_CINEMATIC("گرم و سینمایی", "افزایش گرما و عمق رنگ\u200cها با کنتراست پویا"),
    GOLDEN_HOUR("طلایی غروب", "تن زرد-نارنجی غنی و گرمای دلنشین"),
    NATURAL("طبیعی", "رنگ\u200cهای اصلی با وضوح و کنتراست تقویت\u200cشده")
}
