package com.example.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * سرویس Retrofit برای دریافت محتوا از سایت محتوا
 */
interface AnnyeongApiService {

    // متد عمومی Retrofit با @Url — دریافت هر آدرسی
    @GET
    suspend fun getRawUrl(@Url url: String): Response<ResponseBody>

    // متد عمومی Retrofit برای دریافت صفحات HTML با هدر Accept مخصوص HTML
    @GET
    @Headers("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8")
    suspend fun getHtmlUrl(@Url url: String): Response<ResponseBody>

    // متد عمومی Retrofit برای ارسال درخواست POST با فرمت x-www-form-urlencoded
    @FormUrlEncoded
    @POST
    suspend fun postFormUrlEncoded(@Url url: String, @FieldMap fields: Map<String, String>): Response<ResponseBody>

    // دریافت محتوای سفارشی سایت
    @GET("wp-json/app/v1/contents")
    suspend fun getCustomAppContents(): Response<ResponseBody>

    // دریافت پست‌های وردپرس (WP REST API)
    @GET("wp-json/wp/v2/posts?per_page=100")
    suspend fun getWpPosts(): Response<ResponseBody>

    // دریافت پست‌های وردپرس با روش جایگزین (Plain REST Routing / Permalink failover)
    @GET("index.php?rest_route=/wp/v2/posts&per_page=100")
    suspend fun getWpPostsParam(): Response<ResponseBody>
}
