/*
 * Uploads a local file into the uid's avatar folder under a ".jpg" name, shows progress such as
 * "42%" in the dialog, and returns OssKit's result.
 */
package com.zenvolix.bestlink.module.guide

import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.oss.OssKit

suspend fun SetPersonalInfoActivity.uploadAvatarFile(fUser: User, filePath: String): String {
    return OssKit.uploadFile(
        OssKit.genAvatarFolder(fUser.uid),
        OssKit.avatarName(fUser.uid, ".jpg"),
        filePath
    ) { progress -> setProgressDialogText("$progress%") }
}
