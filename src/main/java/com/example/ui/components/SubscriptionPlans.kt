package com.example.ui.components

/**
 * The plans offered for purchase. Prices and labels are placeholders until the product owner
 * supplies the real ones; the id is what the panel's /panel/subscription/<id> page expects.
 */
val SUBSCRIPTION_PLANS: List<SubscriptionPlan> = listOf(
    SubscriptionPlan(
        id = 1,
        title = "اشتراک یک ماهه",
        subtitle = "دسترسی کامل به همه محتواها",
        days = 30,
        durationLabel = "۱ ماه",
        priceTomans = 100000,
        formattedPrice = "۱۰۰٬۰۰۰ تومان",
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
        priceTomans = 270000,
        formattedPrice = "۲۷۰٬۰۰۰ تومان",
        isPopular = true,
        badge = "محبوب",
        easternEmoji = "🏮",
        easternThemeName = "فانوس",
        webUrl = "https://prdl.ir/panel/subscription/2"
    ),
    SubscriptionPlan(
        id = 3,
        title = "اشتراک شش ماهه",
        subtitle = "دسترسی کامل به همه محتواها",
        days = 180,
        durationLabel = "۶ ماه",
        priceTomans = 500000,
        formattedPrice = "۵۰۰٬۰۰۰ تومان",
        easternEmoji = "🐉",
        easternThemeName = "اژدها",
        webUrl = "https://prdl.ir/panel/subscription/3"
    ),
    SubscriptionPlan(
        id = 4,
        title = "اشتراک یک ساله",
        subtitle = "دسترسی کامل به همه محتواها",
        days = 365,
        durationLabel = "۱۲ ماه",
        bonusDaysLabel = "+ ۳۰ روز هدیه",
        priceTomans = 900000,
        formattedPrice = "۹۰۰٬۰۰۰ تومان",
        easternEmoji = "🗻",
        easternThemeName = "کوه",
        webUrl = "https://prdl.ir/panel/subscription/4"
    )
)
