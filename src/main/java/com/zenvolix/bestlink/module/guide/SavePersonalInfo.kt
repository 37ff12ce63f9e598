/*
 * Posts a member's basic info to /family/updateFmBasic, then refreshes local state. If
 * isLastCommit is true, it also uploads blood pressure info. It reloads the user, republishes the
 * selected family id, runs the callback and closes the progress dialog.
 */
package com.zenvolix.bestlink.module.guide

import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.jstudio.jkit.JsonKit
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

suspend fun SetPersonalInfoActivity.savePersonalInfo(
    params: HashMap<String, Any>,
    user: User,
    isLastCommit: Boolean,
    onComplete: (() -> Unit)?
) {
    // This changes the caller's map, and both ids get the same uid.
    params["familyUserId"] = user.uid
    params["mainUserId"] = user.uid
    RxHttp.postEncryptJson("/family/updateFmBasic").apply {
        addAll(JsonKit.parseToJson(params))
        addHeader("decrypt", "1")
        setDecoderEnabled(true)
    }
        .toParser(UpdateFamilyBasicParser())
        .await()
    if (isLastCommit) {
        uploadBpInfo()
    }
    fetchUserInfo()
    val selectedFamilyId = UserConfigMMKV.getSelectedFamilyId()
    if (!selectedFamilyId.isNullOrEmpty()) {
        UserConfigMMKV.getLiveSelectedFamilyId().postValue(selectedFamilyId)
    }
    // If any earlier step throws, onComplete and dismissProgressDialog are both skipped.
    onComplete?.invoke()
    dismissProgressDialog()
}
