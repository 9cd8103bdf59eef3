/*
 * Holds a user profile read from JSON; every property is nullable, so any key may be absent or
 * null.
 */
package com.example.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserProfile(
    val username: String?,
    val email: String?,
    val fullname: String?,
    val phone: String?,
    val phone_verify: String?,
    val status: String?,
    val active_plan: Boolean?,
    val sub: List<SubInfo>?
)
