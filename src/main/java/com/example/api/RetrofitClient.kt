package com.example.api

import com.example.utils.DeviceUtils
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

/**
 * کلاس تجمیع‌کننده Retrofit، OkHttp و لاگ‌نگار شبکه
 */
object RetrofitClient {
    /**
     * Retrofit requires base URLs to end with "/". Relative paths such as "api/profile" are then
     * appended after it.
     */
    private const val BASE_URL = "https://profile.example/"
    private const val ANNYEONG_BASE_URL = "https://content.example/"

    // تنظیم لاگ‌نگار OkHttp برای ردیابی ارتباطات شبکه
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // تنها خطوط پایه درخواست‌ها و پاسخ‌ها ثبت می‌شوند
        level = HttpLoggingInterceptor.Level.BASIC
    }

    // کلاینت OkHttp با هدرهای سفارشی مرورگر موبایل و زبان فارسی
    val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(object : Interceptor {
            // header() replaces any existing value, so these four headers always override what a
            // call sets.
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val builder = request.newBuilder()
                    .header("User-Agent", DeviceUtils.getUserAgent())
                    .header("Accept-Language", "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7")
                    .header("Sec-CH-UA-Mobile", "?1")
                    .header("Sec-CH-UA-Platform", "\"Android\"")

                // فقط در صورت معین نبودنِ هدر Accept، هدرِ پیش‌فرض JSON را اعمال می‌کنیم
                if (request.header("Accept") == null) {
                    builder.header("Accept", "application/json")
                }

                val newRequest = builder.build()
                return chain.proceed(newRequest)
            }
        })
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // پیکربندی Retrofit و ثبت مبدل Moshi
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create())
        .build()

    /**
     * A second Retrofit is needed only because the base URL differs. It shares okHttpClient, so
     * both APIs use the same interceptors, timeouts and connection pool.
     */
    private val annyeongRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ANNYEONG_BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create())
        .build()

    val prdlApi: PrdlApiService = retrofit.create(PrdlApiService::class.java)
    val annyeongApi: AnnyeongApiService = annyeongRetrofit.create(AnnyeongApiService::class.java)
}
