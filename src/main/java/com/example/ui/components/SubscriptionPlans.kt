package com.example.ui.components

/**
 * The plans offered for purchase; the id is what the panel's /panel/subscription/<id> page
 * expects. Prices and labels are placeholders (the same as the stand-in panel's) until the
 * product owner supplies the real ones.
 */
val SUBSCRIPTION_PLANS: List<SubscriptionPlan> = listOf(
    SubscriptionPlan(
        id = 1,
        title = "اشتراک یک ماهه",
        subtitle = "دسترسی کامل به همه محتواها",
        days = 30,
        durationLabel = "۱ ماه",
        priceTomans = 150000,
        formattedPrice = "۱۵۰٬۰۰۰ تومان",
        easternEmoji = "🌸",
        easternThemeName = "شکوفه",
        webUrl = "https://prdl.ir/panel/subscription/1"
    ),
    SubscriptionPlan(
        id = 2,
        title = "اشتراک سه ماهه",
        subtitle = "دسترسی کامل به همه محتواها",
        days = 90,
        durationLabel = "۳ ماه",
        priceTomans = 390000,
        formattedPrice = "۳۹۰٬۰۰۰ تومان",
        badge = "محبوب",
        isPopular = true,
        easternEmoji = "🏮",
        easternThemeName = "فانوس",
        webUrl = "https://prdl.ir/panel/subscription/2"
    ),
    SubscriptionPlan(
        id = 3,
        title = "اشتراک یک ساله",
        subtitle = "دسترسی کامل به همه محتواها",
        days = 365,
        durationLabel = "۱۲ ماه",
        priceTomans = 1290000,
        formattedPrice = "۱٬۲۹۰٬۰۰۰ تومان",
        easternEmoji = "🐉",
        easternThemeName = "اژدها",
        webUrl = "https://prdl.ir/panel/subscription/3"
    )
)
