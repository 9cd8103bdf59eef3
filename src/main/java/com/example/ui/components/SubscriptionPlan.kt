/*
 * Holds one subscription plan as immutable display data: its length in days, its price as a number
 * and as text, optional labels and the web address used for it.
 */
package com.example.ui.components

data class SubscriptionPlan(
    val id: Int,
    val title: String,
    val subtitle: String,
    val days: Int,
    val durationLabel: String,
    val bonusDaysLabel: String? = null,
    val priceTomans: Int,    // price in Tomans
    val formattedPrice: String,
    val badge: String? = null,
    val isPopular: Boolean = false,
    val easternEmoji: String,
    val easternThemeName: String,
    val webUrl: String
)
