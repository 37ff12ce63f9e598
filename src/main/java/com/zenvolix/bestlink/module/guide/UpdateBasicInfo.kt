/*
 * Sends one change to a user's basic info to /user/info/updateBasic and waits for the reply.
 * Afterwards it refreshes the activity's data for the kind of change made.
 */
package com.zenvolix.bestlink.module.guide

import com.zenvolix.bestlink.entity.Area
import com.zenvolix.bestlink.entity.User
import com.jstudio.jkit.JsonKit
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

suspend fun SetPersonalInfoActivity.updateBasicInfo(
    user: User,
    key: String,
    country: Area?,
    province: Area?,
    city: Area?,
    value: Double
) {
    val params = HashMap<String, Any?>()
    params["uid"] = user.uid
    // For the "area" key, only non-null regions are sent, each as an id and name pair; for
    // example, a null province leaves out pro and proName. Any other key sends value under its own
    // name.
    if ("area" == key) {
        if (country != null) {
            params["county"] = country.id
            params["countyName"] = country.cityName
        }
        if (province != null) {
            params["pro"] = province.id
            params["proName"] = province.cityName
        }
        if (city != null) {
            params["city"] = city.id
            params["cityName"] = city.cityName
        }
    } else {
        params[key] = value
    }
    RxHttp.postEncryptJson("/user/info/updateBasic").apply {
        addAll(JsonKit.parseToJson(params))
        addHeader("decrypt", "1")
        setDecoderEnabled(true)
    }
        .toParser(UpdateBasicParser())
        .await()
    // Area changes reload basic info into userBasicInfo, and all other keys reload the user.
    if ("area" != key) {
        fetchUserInfo()
    } else {
        userBasicInfo.postValue(fetchBasicInfo())
    }
}
