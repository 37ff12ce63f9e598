/*
 * Lets the user rotate and crop the image named by the launching intent's data URI, then returns
 * the cropped file's path as the activity result. bindEvent wires the cancel, rotate and confirm
 * buttons. Confirm starts an asynchronous crop, and its result arrives in onCropImageComplete.
 * When the intent carries no URI, initialize dims and disables the toolbar and shows a dialog that
 * closes the screen.
 */
package com.zenvolix.bestlink.basic

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.canhub.cropper.CropImageView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.newAlertDialog

/**
 * 图片操作界面：旋转、裁剪
 */
class EditAndCropImageActivity : CommonActivity(), CropImageView.OnCropImageCompleteListener {

    private val uri: Uri? by lazy {
        intent.data
    }

    override fun setViewLayout(): Int = R.layout.activity_crop_image

    override fun bindEvent() {
        // Registering this activity here is what routes the result of croppedImageAsync to
        // onCropImageComplete.
        findViewById<CropImageView>(R.id.cropImageView).setOnCropImageCompleteListener(this)

        findViewById<TextView>(R.id.cancelCropping).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.rotateImage).setOnClickListener {
            findViewById<CropImageView>(R.id.cropImageView).rotateImage(-90)
        }
        findViewById<TextView>(R.id.confirmCropping).setOnClickListener {
            findViewById<CropImageView>(R.id.cropImageView).croppedImageAsync()
        }
    }

    override fun initialize() {
        uri.let {
            if (it == null) {
                // enabled = false
                findViewById<LinearLayout>(R.id.actionToolBar).alpha = 0.5F;
                findViewById<TextView>(R.id.cancelCropping).isEnabled = false
                findViewById<ImageView>(R.id.rotateImage).isEnabled = false
                findViewById<TextView>(R.id.confirmCropping).isEnabled = false
                // The first callback, tied to the confirm text, closes the screen. The second does
                // nothing.
                newAlertDialog(R.string.load_res_failed, {
                    finish()
                }, {}, R.string.i_know, 0)
            } else {
                findViewById<CropImageView>(R.id.cropImageView).setImageUriAsync(uri)
            }
        }
    }

    override fun onCropImageComplete(view: CropImageView, result: CropImageView.CropResult) {
        // 回传路径
        val uriFilePath = result.getUriFilePath(this)
        // A null path means the crop produced no readable file, so the caller gets RESULT_CANCELED
        // with no data.
        if (uriFilePath != null) {
            Intent().apply {
                // The caller reads the cropped file path under the key "arg1".
                putExtra("arg1", uriFilePath)
                setResult(Activity.RESULT_OK, this)
            }
            finish()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }
}
