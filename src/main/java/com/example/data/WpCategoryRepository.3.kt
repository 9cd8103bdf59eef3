package com.example.data

object WpCategoryRepository {

    val popularGenres: List<WpCategoryItem>

    val presetCategories: List<WpCategoryItem>

    fun getCategoryForYear(year: Int): WpCategoryItem? {
        val yearStr = year.toString()
        // Returns the first YEARS preset named with the year's decimal text, or null if none
        // exists.
        return presetCategories.find { it.group == CategoryTab.YEARS && it.name == yearStr }
    }

    fun getCategoryForCountry(countryName: String): WpCategoryItem? {
        // Substring checks run top to bottom, so the first matching key wins and unmatched names
        // return null. Each call builds a new item.
        return when {
            countryName.contains("کره") -> WpCategoryItem(1, "سریال کره‌ای", "سریال-کره-ای", "https://media.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/", 322, group = CategoryTab.SERIES)
            countryName.contains("چین") -> WpCategoryItem(18, "سریال چینی", "سریال-چینی", "https://media.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%86%db%8c%d9%86%db%8c/", 34, group = CategoryTab.SERIES)
            countryName.contains("ژاپن") -> WpCategoryItem(2146, "سریال ژاپنی", "سریال-ژاپنی", "https://media.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%98%d8%a7%d9%be%d9%86%db%8c/", 5, group = CategoryTab.SERIES)
            else -> null
        }
    }
}
