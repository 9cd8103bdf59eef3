/*
 * Lists selectable aspect ratios, each pairing display labels with a width-to-height ratio.
 */
package com.example.ui.components

enum class GifAspectRatio(val title: String, val ratio: Float?, val iconName: String) {
    SQUARE_1_1("۱:۱ مربع", 1f, "مربع"),
    WIDE_16_9("۱۶:۹ عریض", 16f / 9f, "عریض"),
    PORTRAIT_4_5("۴:۵ عمودی", 4f / 5f, "عمودی"),
    /**
     * FULL has no fixed ratio, so its ratio is null.
     */
    FULL("کامل", null, "کامل")
}
