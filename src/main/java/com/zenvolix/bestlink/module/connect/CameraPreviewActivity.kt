/*
 * Shows a live camera preview and saves a JPEG each time the shutter fires, from the on-screen
 * button, the watch callback or the bus event. The camera opens only once both the CAMERA
 * permission and the preview surface exist. openCamera is called from surfaceCreated and from the
 * permission result, and returns early until both hold. Destroying the surface releases the camera
 * and clears the capture flag. For the G product, camera mode on the watch is started in
 * initialize and stopped in onDestroy.
 */
package com.zenvolix.bestlink.module.connect

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Environment
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.core.app.ActivityCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.bus.Bus
import com.zenvolix.bestlink.entity.ProductType
import com.zenvolix.bestlink.event.DeviceTakePhotoEvent
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService
import com.jstudio.jkit.ToastKit
import com.evmero.protocol.listener.data.ICameraDataListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * Camera preview whose shutter is the watch: a G watch in camera mode calls onTakePhoto, the A watch posts
 * DeviceTakePhotoEvent; the shutter button on screen does the same. Photos go to the app's Pictures folder.
 */
@Suppress("DEPRECATION")
class CameraPreviewActivity : CommonActivity(), SurfaceHolder.Callback, ICameraDataListener {

    companion object {
        fun remoteTakingPicture(activity: Activity, productType: ProductType) {
            activity.startActivity(Intent(activity, CameraPreviewActivity::class.java).putExtra("arg1", productType.product))
        }
    }

    /**
     * Compares the "arg1" extra written by remoteTakingPicture with the G product; a missing or
     * different extra gives false, so no watch camera mode is started or stopped.
     */
    private val isGSeries by lazy { intent.getStringExtra("arg1") == ProductType.GSeries.product }
    private var camera: Camera? = null
    private var holder: SurfaceHolder? = null
    /**
     * Set while a takePicture is pending, so a second trigger is ignored until the JPEG callback
     * restarts the preview.
     */
    private var isCapturing = false

    override fun setViewLayout() = R.layout.activity_camera_preview

    override fun initialize() {
        Bus(this)
        findViewById<SurfaceView>(R.id.cameraPreview).holder.addCallback(this)
        if (isGSeries) GSeriesBleService.startCameraMode(this)
    }

    override fun bindEvent() {
        findViewById<View>(R.id.appBarLeftButton).setOnClickListener { finish() }
        findViewById<View>(R.id.takePhoto).setOnClickListener { takePhoto() }
    }

    override fun doExtra() {
        // When the permission is already granted, no request is made and surfaceCreated opens the
        // camera.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked and the requestCode is not. An empty array, as
        // from a cancelled request, counts as a denial and closes the screen.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera() else {
            ToastKit.show(R.string.need_camera_permission)
            finish()
        }
    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        holder = surfaceHolder
        openCamera()
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        holder = null
        // Cleared here so a capture cut off by losing the surface does not block later shots.
        isCapturing = false
        camera?.release()
        camera = null
    }

    /** Needs both the permission and the preview surface; whichever comes last opens the camera. */
    private fun openCamera() {
        // With no surface yet, surfaceCreated will call again.
        val surface = holder ?: return
        // The camera != null check keeps the second of the two callers from opening the camera
        // twice.
        if (camera != null || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        // Camera.open() returns null when there is no back-facing camera, and any exception also
        // leaves camera null, so takePhoto then does nothing.
        camera = try {
            Camera.open()?.apply { setPreviewDisplay(surface); startPreview() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun takePhoto() {
        val camera = camera ?: return
        if (isCapturing) return
        isCapturing = true
        // The preview stops after takePicture, so the JPEG callback restarts it before allowing
        // the next shot.
        camera.takePicture(null, null) { data, _ ->
            val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_${System.currentTimeMillis()}.jpg")
            file.writeBytes(data)
            ToastKit.show(R.string.save_successful)
            camera.startPreview()
            isCapturing = false
        }
    }

    /**
     * The watch's shutter goes through the same guard as the button.
     */
    override fun onTakePhoto() = takePhoto()

    /**
     * Runs on the main thread, like the button click, so isCapturing is only touched from one
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceTakePhoto(event: DeviceTakePhotoEvent) = takePhoto()

    override fun onDestroy() {
        // Stops watch camera mode before the base teardown.
        if (isGSeries) GSeriesBleService.stopCameraMode(this)
        super.onDestroy()
    }
}
