package com.example.api

import com.squareup.moshi.JsonClass

/**
 * مدل JSON پاسخ پروفایل
 */
@JsonClass(generateAdapter = true)
data class ProfileResponse(
    val status: Boolean,
    val code: Int,
    val link: String?,
    val result: List<UserProfile>?
)
