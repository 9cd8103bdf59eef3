/*
 * Lists the category tabs, each with a fixed display title given as Unicode escapes; the
 * declaration order is the ordinal order returned by values().
 */
package com.example.data

enum class CategoryTab(val title: String) {
    POPULAR("\u0698\u0627\u0646\u0631\u0647\u0627\u06cc \u067e\u0631\u0637\u0631\u0641\u062f\u0627\u0631"),
    SERIES("\u0633\u0631\u06cc\u0627\u0644\u200c\u0647\u0627"),
    MOVIES("\u0641\u06cc\u0644\u0645\u200c\u0647\u0627"),
    SHOWS("\u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627"),
    ANIME("\u0627\u0646\u06cc\u0645\u0647"),
    YEARS("\u0633\u0627\u0644 \u0627\u0646\u062a\u0634\u0627\u0631"),
    OTHERS("\u0633\u0627\u06cc\u0631 \u062f\u0633\u062a\u0647\u200c\u0647\u0627")
}
