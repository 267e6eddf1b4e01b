/*
 * Declares the ranking server's Retrofit endpoints as suspend calls: login, a paged ranking list
 * with start, limit and order defaults, and lookup of one ranking by id.
 */
package com.xk.flash.ranking

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface XkService {
    @POST("/AdminLoginIn")
    suspend fun login(@Body user: User = User("demo_user", "demo_user")): LoginData

    @GET("/v1/manage/getRankList")
    suspend fun getRankList(
        @Query("start")start:Int = 0,
        @Query("limit")limit:Int = 100,
        @Query("order")order:String = "desc"
    ):RankingListResult


    @GET("/v1/manage/getRankByID")
    suspend fun getRankByID(
        @Query("id")id:Int
    ):RankingItemData
}
