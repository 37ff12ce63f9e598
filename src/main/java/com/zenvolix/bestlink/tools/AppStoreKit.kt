package com.zenvolix.bestlink.tools

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.jstudio.jkit.PackageKit

const val XIAOMI_APP_STORE = "com.xiaomi.market"
const val YING_YONG_BAO_APP_STORE = "com.tencent.android.qqdownloader"
const val HUAWEI_APP_STORE = ""
const val GOOGLE_PLAY_APP_STORE = ""


/**
 * A non-null package lookup counts as installed.
 */
fun isYingYongBaoInstalled(context: Context) =
    PackageKit.getPackageInfo(context, YING_YONG_BAO_APP_STORE) != null

fun toAppStoreDetailPage(context: Context, marketAppPkgName: String?) {
    try {
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            // 无参数时由任意应用商店打开自己应用的详情页
            data = Uri.parse("market://details?id=" + context.packageName)
            setPackage(marketAppPkgName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
        // Retries only once, with null, so the recursion stops after the unpinned attempt fails.
        if (marketAppPkgName != null) {
            toAppStoreDetailPage(context, null)
        }
    }
}
