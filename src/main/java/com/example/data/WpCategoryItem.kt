/*
 * Holds one category record as read-only values; parent, group and subtitle fall back to defaults
 * when omitted.
 */
package com.example.data

data class WpCategoryItem(
    val id: Int,
    val name: String,
    val slug: String,
    val link: String,
    val count: Int,
    val parent: Int = 0,
    val group: CategoryTab = CategoryTab.POPULAR,
    val subtitle: String = ""
)
