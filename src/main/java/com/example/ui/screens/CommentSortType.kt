/*
 * Lists the comment sort orders, each carrying its display title.
 */
package com.example.ui.screens

enum class CommentSortType(val title: String) {
    NEWEST("جدیدترین"),
    OLDEST("قدیمی\u200cترین"),
    MOST_LIKES("بیشترین لایک"),
    MOST_REPLIES("بیشترین پاسخ")
}
