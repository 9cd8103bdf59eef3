/*
 * Carries the details of an available app update; isForce defaults to false.
 */
package com.example.data

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val changeLog: String,
    val isForce: Boolean = false
)
