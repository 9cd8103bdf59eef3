package com.example.data

/**
 * Holds a fixed, in-code category list; the object is created once on first access, so the data
 * never changes while the app runs.
 */
object WpCategoryRepository {

    /**
     * Arguments are positional, so a new entry must keep the same order of values as the others.
     * Each sixth value pairs with one group label in the last argument: 1 with the same label
     * every time, and likewise 18, 367, 1167 and 3351. A new entry that reuses one of these values
     * should reuse its label too. Every entry is in CategoryTab.POPULAR. The list is not sorted by
     * the fifth value (641 follows 175, and 221 follows 142), and that value can repeat (142
     * appears twice), so anything reading it in order gets the declared order, not a ranking. The
     * first value differs on every entry. listOf returns a read-only List, so the entries can't be
     * added to or removed at runtime; changes must be made here.
     */
    private val popularGenres = listOf(
        WpCategoryItem(6, "عاشقانه", "عاشقانه", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d8%b9%d8%a7%d8%b4%d9%82%d8%a7%d9%86%d9%87/", 1230, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(4, "درام", "درام", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d8%af%d8%b1%d8%a7%d9%85/", 1211, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(2329, "عاشقانه چینی", "عاشقانه-سریال-چینی", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%86%db%8c%d9%86%db%8c/%d8%b9%d8%a7%d8%b4%d9%82%d8%a7%d9%86%d9%87-%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%86%db%8c%d9%86%db%8c/", 1508, 18, CategoryTab.POPULAR, "سریال چینی"),
        WpCategoryItem(5, "کمدی", "کمدی", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%da%a9%d9%85%d8%af%db%8c/", 724, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(2510, "فیلم کره‌ای", "کره-ای", "https://drama-catalog.example/category/%d9%81%db%8c%d9%84%d9%85/%da%a9%d8%b1%d9%87-%d8%a7%db%8c/", 973, 367, CategoryTab.POPULAR, "فیلم سینمایی"),
        WpCategoryItem(9, "هیجان انگیز", "هیجان-انگیز", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d9%87%db%8c%d8%ac%d8%a7%d9%86-%d8%a7%d9%86%da%af%db%8c%d8%b2/", 318, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(14, "معمایی", "معمایی", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d9%85%d8%b9%d9%85%d8%a7%db%8c%db%8c/", 301, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(13, "فانتزی", "فانتزی", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d9%81%d8%a7%d9%86%d8%aa%d8%b2%db%8c/", 280, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(8, "اکشن", "اکشن", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d8%a7%da%a9%d8%b4%d9%86/", 231, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(15, "تاریخی", "تاریخی", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d8%aa%d8%a7%d8%b1%db%8c%d8%ae%db%8c/", 175, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(2330, "تاریخی چینی", "تاریخی-سریال-چینی", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%86%db%8c%d9%86%db%8c/%d8%aa%d8%a7%d8%b1%db%8c%d8%ae%db%8c-%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%86%db%8c%d9%86%db%8c/", 641, 18, CategoryTab.POPULAR, "سریال چینی"),
        WpCategoryItem(12, "جنایی", "جنایی", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d8%ac%d9%86%d8%a7%db%8c%db%8c/", 154, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(308, "وب درام", "وب-درام", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d9%88%d8%a8-%d8%af%d8%b1%d8%a7%d9%85/", 142, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(4517, "جوانان", "جوانان-سریال-کره-ای", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d8%ac%d9%88%d8%a7%d9%86%d8%a7%d9%86-%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/", 142, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(10, "خانوادگی", "خانوادگی", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d8%ae%d8%a7%d9%86%d9%88%d8%a7%d8%af%da%af%db%8c/", 221, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(267, "مدرسه ای", "مدرسه-ای", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d9%85%d8%af%d8%b1%d8%b3%d9%87-%d8%a7%db%8c/", 87, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(186, "پزشکی", "پزشکی", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d9%be%d8%b2%d8%b4%da%a9%db%8c/", 80, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(978, "حقوقی", "حقوقی", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d8%ad%d9%82%d9%88%d9%82%db%8c/", 68, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(23, "ترسناک", "ترسناک", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d8%aa%d8%b1%d8%b3%d9%86%d8%a7%da%a9/", 61, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(11, "موزیکال", "موزیکال", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d9%85%d9%88%d8%b2%db%8c%da%a9%d8%a7%d9%84/", 65, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(16, "علمی تخیلی", "علمی-تخیلی", "https://drama-catalog.example/category/%d8%b3%d8%b1%db%8c%d8%a7%d9%84-%da%a9%d8%b1%d9%87-%d8%a7%db%8c/%d8%b9%d9%84%d9%85%db%8c-%d8%aa%d8%ae%db%8c%d9%84%db%8c/", 46, 1, CategoryTab.POPULAR, "سریال کره‌ای"),
        WpCategoryItem(4630, "کمدی (برنامه)", "کمدی-برنامه", "https://drama-catalog.example/category/%d8%a8%d8%b1%d9%86%d8%a7%d9%85%d9%87/%da%a9%d9%85%d8%af%db%8c-%d8%a8%d8%b1%d9%86%d8%a7%d9%85%d9%87/", 158, 1167, CategoryTab.POPULAR, "برنامه‌ها و شوها"),
        WpCategoryItem(4622, "موزیک (برنامه)", "موزیک-برنامه", "https://drama-catalog.example/category/%d8%a8%d8%b1%d9%86%d8%a7%d9%85%d9%87/%d9%85%d9%88%d8%b2%db%8c%da%a9-%d8%a8%d8%b1%d9%86%d8%a7%d9%85%d9%87/", 155, 1167, CategoryTab.POPULAR, "برنامه‌ها و شوها"),
        // انیمه (parent 3351)
        WpCategoryItem(3352, "درام (انیمه)", "درام-انیمه", "https://drama-catalog.example/category/%d8%a7%d9%86%db%8c%d9%85%d9%87/%d8%af%d8%b1%d8%a7%d9%85-%d8%a7%d9%86%db%8c%d9%85%d9%87/", 47, 3351, CategoryTab.POPULAR, "انیمه"),
        WpCategoryItem(3353, "فانتزی (انیمه)", "فانتزی-انیمه", "https://drama-catalog.example/category/%d8%a7%d9%86%db%8c%d9%85%d9%87/%d9%81%d8%a7%d9%86%d8%aa%d8%b2%db%8c-%d8%a7%d9%86%db%8c%d9%85%d9%87/", 44, 3351, CategoryTab.POPULAR, "انیمه")
    )
}
