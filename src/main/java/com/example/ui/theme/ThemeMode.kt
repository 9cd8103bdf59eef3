/*
 * Lists the three theme choices, each with a display title.
 */
package com.example.ui.theme

enum class ThemeMode(val title: String) {
    SYSTEM("هماهنگ با سیستم"),
    DARK("تاریک (سینمایی)"),
    LIGHT("روشن (مدرن)")
}
