/*
 * Holds four optional fields, each null when absent from the JSON.
 */
package com.example.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubInfo(
    val status: Boolean?,
    val d_expire: Long?,
    val s_expire: Long?,
    val remaining: Int?
)
