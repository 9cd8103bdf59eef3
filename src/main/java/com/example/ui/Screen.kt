/*
 * Closed set of navigation destinations: screens without arguments are singleton objects, while
 * Details and Player are data classes carrying their parameters.
 */
package com.example.ui

sealed class Screen {
    object Catalog : Screen()
    object Genres : Screen()
    object Suggested : Screen()
    object Profile : Screen()
    object OSTPlayer : Screen()
    data class Details(val contentId: Int, val initialTab: Int = 0, val highlightCommentId: Int? = null) : Screen()
    /**
     * Quality defaults to "1080p"; localFilePath stays null unless a caller supplies one.
     */
    data class Player(val contentId: Int, val episodeId: Int, val selectedQuality: String = "1080p", val localFilePath: String? = null) : Screen()
    object AdvancedSearch : Screen()
}
