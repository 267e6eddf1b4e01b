package com.xk.flash.ranking

object Factory {
    /**
     * Returns a new list on every call, ordered by score from 100 down to 10 in steps of 10. Every
     * item starts with an empty RankingSvm list.
     */
    fun createRankingList(): List<RankingItem> {
        return ArrayList<RankingItem>().apply {
            add(RankingItem("荣耀 Magic Pro 4", 100, arrayListOf<RankingSvm>()))
            add(RankingItem("小米 15 Ultra", 90, arrayListOf<RankingSvm>()))
            add(RankingItem("华为 Mate 40 Pro（类 DC）", 80, arrayListOf<RankingSvm>()))
            add(RankingItem("华为 P60", 70, arrayListOf<RankingSvm>()))
            add(RankingItem("华为 P80", 60, arrayListOf<RankingSvm>()))
            add(RankingItem("华为 P90", 50, arrayListOf<RankingSvm>()))
            add(RankingItem("华为 P100", 40, arrayListOf<RankingSvm>()))
            add(RankingItem("华为 Mate 40 Pro", 30, arrayListOf<RankingSvm>()))
            add(RankingItem("华为 P120", 20, arrayListOf<RankingSvm>()))
            add(RankingItem("华为 P220", 10, arrayListOf<RankingSvm>()))
        }
    }
}
