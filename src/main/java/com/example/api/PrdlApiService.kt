/*
 * Declares one Retrofit GET of api/profile, passing both arguments as authuser and authpsw headers
 * and returning the unparsed body.
 */
package com.example.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * سرویس Retrofit برای دریافت پروفایل کاربر
 */
interface PrdlApiService {
    @GET("api/profile")
    suspend fun getProfile(
        @Header("authuser") authUser: String,
        @Header("authpsw") authPsw: String
    ): Response<ResponseBody>
}
