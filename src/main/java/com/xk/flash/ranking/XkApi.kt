/*
 * Builds the two Retrofit services for the ranking server and keeps the login token. Both use the
 * same base URL and Gson conversion. One sends plain requests, and the other adds the token header
 * through an interceptor. getService picks between them and defaults to the token variant.
 */
package com.xk.flash.ranking

import com.xk.flash.framework.utils.SharedPreferenceUtils
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object XkApi {
    /**
     * Starts from the stored token. Assigning a value writes it to shared preferences before
     * updating the field, so a new token survives restarts.
     */
    var token: String? = SharedPreferenceUtils.getString("token", null)
        set(value) {
            SharedPreferenceUtils.setString("token", value)
            field = value
        }

    /**
     * The ranking server's address, kept in shared preferences under "server_url"; read once, when
     * XkApi is first used.
     */
    private val baseUrl = SharedPreferenceUtils.getString("server_url", "https://203.0.113.10:9090/")

    private val okHttpClient: OkHttpClient
    private val okHttpClientWithToken: OkHttpClient
    private val xkService: XkService
    private val xkServiceWithToken: XkService

    /**
     * These are public so callers can raise their level later. Each starts at NONE and logs
     * nothing until then.
     */
    lateinit var logInterceptor: HttpLoggingInterceptor
    lateinit var logInterceptorWithToken: HttpLoggingInterceptor

    init {
        logInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        logInterceptorWithToken = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        okHttpClient = OkHttpClient.Builder()
            .addInterceptor(logInterceptor)
            .build()

        // Attaches the stored token, once there is one, as a header to every request
        okHttpClientWithToken = OkHttpClient.Builder()
            .addInterceptor(logInterceptorWithToken)
            .addInterceptor {
                it.proceed(
                    it.request().newBuilder()
                        .apply { token?.let { t -> header("token", t) } }
                        .build()
                )
            }
            .build()

        xkService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
            .create(XkService::class.java)


        xkServiceWithToken = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClientWithToken)
            .build()
            .create(XkService::class.java)
    }

    fun getService(useToken: Boolean = true): XkService {
        return if (useToken) xkServiceWithToken else xkService
    }
}
