package com.zenvolix.bestlink.module.home.main

import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.module.onClickDeviceIcon
import com.zenvolix.bestlink.network.getRequest
import rxhttp.toParser
import rxhttp.tryAwait

/** The connect hint leads to the device icon's own action. */
fun onConnectHintClick(fragment: HomeFragment) {
    fragment.connectHint.dismiss()
    fragment.onClickDeviceIcon()
}

/** Expert replies this user has not read yet, shown on the expert consult entry; a failure leaves the badge as it is. */
suspend fun User.loadUnReadExpertMessageNum(fragment: HomeFragment) {
    getRequest("/expert/consulta/user/unread/count", hashMapOf("userUid" to uid))
        .toParser(UnreadExpertMessageNumParser())
        .tryAwait()
        ?.let { fragment.functionAdapter.setUnread(it) }
}
