/*
 * Loads the stored user's family members from the network and copies them into the local Relative
 * table. It returns that list, or null when no user is stored.
 */
package com.zenvolix.bestlink.database

import com.zenvolix.bestlink.entity.Relative
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyArrayParser
import com.jstudio.jkit.JsonKit
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

object Repository {

    suspend fun updateRelative(): List<Relative>? {
        val user = UserConfigMMKV.user ?: return null
        val map = hashMapOf("mainUserId" to user.uid)
        // The cache key holds the JSON of the query map, so each user gets a separate cached
        // response; if the network request fails, that cached copy is read instead.
        val relatives = RxHttp.getEncrypt("/family/getFms")
            .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .setCacheKey("/family/getFms?json=${JsonKit.parseToJson(map)}")
            .addAll(map)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser<List<Relative>>(object : BodyArrayParser<Relative>() {})
            .await()
        AppDatabase.obtain().relativeDao().updateAll(relatives)
        return relatives
    }


}
