/*
 * Lets the user pick a report date and time, attach photos and an optional remark, then submits
 * them as one report for the selected family member. Chosen photos are held twice, as Uris in
 * picUris and as rows in PictureSelectedAdapter, and adds and deletes change both lists in the
 * same order. On commit the Uris are copied to cache files, uploaded through OssKit, joined into a
 * comma-separated URL string and posted with the shared today calendar as uploadTime. Camera
 * access goes through PermissionsDispatcher before the picker opens. The activity's touch hook is
 * set in initialize and cleared in onDestroyView.
 */
package com.zenvolix.bestlink.module.report

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.DatePickerDialog
import com.zenvolix.bestlink.basic.GlobalVar
import com.zenvolix.bestlink.basic.PhotoViewerActivity
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.oss.OssKit
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.google.android.material.imageview.ShapeableImageView
import com.jstudio.jkit.FileKit
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit.gone
import com.jstudio.jkit.UIKit.visible
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.kroegerama.imgpicker.BottomSheetImagePicker
import com.kroegerama.imgpicker.ButtonType

import java.io.File
import java.util.Calendar

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnShowRationale
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class UploadReportFragment : CommonFragment(), BottomSheetImagePicker.OnImagesSelectedListener {

    /**
     * Assigned in initialize and read in bindEvent, so initialize has to run before bindEvent or
     * the lateinit access throws.
     */
    private lateinit var adapter: PictureSelectedAdapter

    /**
     * Source Uris in the same order as the adapter's picture rows; uploadReportPics reads it and
     * the delete callback removes from it by index.
     */
    private val picUris = mutableListOf<Uri>()

    /**
     * Holds the chosen report instant, starting at the moment the fragment is created; both
     * pickers write back into it and commit formats it as uploadTime.
     */
    internal var today = Calendar.getInstance()

    override fun setViewLayout(): Int {
        return R.layout.fragment_upload_report
    }

    override fun initialize() {
        setAppBarTitle(R.string.upload_report_info)

        // Title followed by a red "*" marking the field as required
        val reportDateTitle = SpannableStringBuilder()
        reportDateTitle.append(forString(R.string.report_time))
        reportDateTitle.append(
            "*",
            ForegroundColorSpan(forAttrColor(supportActivity, R.attr.colorError)),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        requireView().findViewById<TextView>(R.id.reportDateTitle).text =
            SpannedString(reportDateTitle)

        // Both labels start from the same instant as today, so what is shown matches what is sent
        // if the user changes nothing.
        requireView().findViewById<TextView>(R.id.reportDate).text =
            TimeKit.toPatternString(today.timeInMillis, "yyyy/MM/dd")
        requireView().findViewById<TextView>(R.id.reportTime).text =
            TimeKit.toPatternString(today.timeInMillis, "HH:mm")

        adapter = PictureSelectedAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.pictureRecyclerView).adapter = adapter
        (supportActivity as? HealthReportActivity)?.apply {
            checkFocusInEditText = {
                it?.apply {
                    if (action == MotionEvent.ACTION_DOWN && !isFocusInEditText(this)) {
                        requireView().findViewById<EditText>(R.id.reportRemark).clearFocus()
                    }
                }
            }
        }
    }

    override fun bindEvent() {
        // app-bar
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        requireView().findViewById<View>(R.id.reportDateLayout).setOnClickListener {
            // The third argument is a fresh calendar whose year is set to today's year minus one;
            // the picked date comes back as it.time.
            DatePickerDialog.show(parentFragmentManager, today, Calendar.getInstance().apply {
                TimeKit.setYear(this, TimeKit.getYear(today) - 1)
            }) {
                requireView().findViewById<TextView>(R.id.reportDate).text =
                    TimeKit.toPatternString(it.time, "yyyy/MM/dd")
                // Each picker opens on today and hands back its instant with the other picker's
                // part kept, so uploadTime matches both labels.
                today.timeInMillis = it.time
            }
        }
        requireView().findViewById<View>(R.id.reportTimeLayout).setOnClickListener {
            TimePickerDialog.show(parentFragmentManager, today) {
                requireView().findViewById<TextView>(R.id.reportTime).text =
                    TimeKit.toPatternString(it.time, "HH:mm")
                today.timeInMillis = it.time
            }
        }

        adapter.apply {
            setOnItemClickBlock { _, position, _ ->
                when (adapter.getItem(position).first) {
                    true -> {
                        // itemCount includes the add tile, so with 4 pictures it is 5 and the
                        // picker opens; with 5 pictures it is 6 and the toast reports the limit of
                        // 5.
                        when (adapter.itemCount < 6) {
                            true -> this@UploadReportFragment.selectPhotoWithPermissionCheck()
                            false -> {
                                ToastKit.show(
                                    String.format(
                                        forString(R.string.upload_photo_limit),
                                        5
                                    )
                                )
                            }
                        }
                    }
                    false -> {
                        // Picture rows are only created in onImagesSelected with a Uri string, so
                        // second is non-null here.
                        PhotoViewerActivity.showPhoto(
                            supportActivity,
                            adapter.getItem(position).second!!
                        )
                    }
                }
            }

            // index is the row's position at the time of the tap; removing it from picUris keeps
            // the list in step with the adapter rows.
            onDeletePic = { index, position ->
                picUris.removeAt(index)
                removeData(position)
                notifyItemChanged(position)
            }
        }

        requireView().findViewById<View>(R.id.commit).setOnClickListener {
            // With no selected family id the tap does nothing.
            UserConfigMMKV.selectedFamilyId?.let { uid ->
                execute(rxLifeScope, {
                    // A null from uploadReportPics (no user or no pictures) and an empty join both
                    // stop here with the toast, before any request is sent.
                    val pics = uploadReportPics()?.toFormatString()
                    if (pics.isNullOrEmpty()) {
                        ToastKit.show(R.string.please_upload_at_least_one)
                        return@execute
                    }

                    val params = hashMapOf<String, String?>().apply {
                        this["uid"] = uid
                        this["pictures"] = pics
                        // The seconds also come from today, so a report sent without using either
                        // picker carries the seconds from when the fragment was created.
                        this["uploadTime"] = TimeKit.toPatternString(today, "yyyy-MM-dd HH:mm:ss")
                    }
                    // The remarks key is left out entirely when the box is empty rather than sent
                    // blank.
                    if (!requireView().findViewById<EditText>(R.id.reportRemark).text.isNullOrEmpty()) {
                        params["remarks"] = requireView().findViewById<EditText>(R.id.reportRemark).text?.toString()
                    }

                    // The params map is turned into JSON and posted as an encrypted body. await
                    // throws on failure, so the toast, the result and the back navigation below
                    // run only after a successful response.
                    RxHttp.postEncryptJson("/check/report/upload").apply {
                        addAll(JsonKit.parseToJson(params))
                        addHeader("decrypt", "1")
                        setDecoderEnabled(true)
                    }.toParser(object : BodyParser<Any>() {}).await()

                    ToastKit.show(R.string.commit_succeeded)

                    // Reports RESULT_OK to the caller before leaving the screen.
                    setFragmentResult(Activity.RESULT_OK, null)
                    supportActivity.onBackPressedSupport()
                }, null, onStart = {
                    showProgressDialog(R.string.uploading)
                }, onFinally = {
                    dismissProgressDialog()
                })
            }
        }
    }

    /**
     * Returns null when no user is stored or no pictures are picked; otherwise copies each Uri
     * into the image cache, uploads the copies and turns each returned name into a full URL. Cache
     * names use the index, so the second picture becomes survey_report_pic1.jpg and a later submit
     * overwrites the earlier copies.
     */
    private suspend fun uploadReportPics(): List<String>? {
        val user = UserConfigMMKV.user ?: return null
        val reportPics = picUris.takeIf { it.isNotEmpty() } ?: return null

        val paths = mutableListOf<String>()
        reportPics.forEachIndexed { index, uri ->
            val dstPath = File(GlobalVar.obtain().imgCachePath, "survey_report_pic$index.jpg")
            FileKit.copyFileFromUri(supportActivity, uri, dstPath)
            paths += dstPath.absolutePath
        }

        // Each progress value replaces the dialog text, so 40 shows as "40%"; a null result from
        // OssKit makes the whole call return null.
        return OssKit.uploadFiles(
            OssKit.genSurveyReportPicFolder(user.uid),
            OssKit.surveyReportPicName(user.uid, ".jpg"),
            paths
        ) { setProgressDialogText("$it%") }?.map { "https://report-storage.example/${it}" }
    }

    override fun onImagesSelected(uris: List<Uri>, tag: String?) {
        // Uris are added to both lists in the same order. Rows are (false, uri string) so they
        // render as pictures, and they sit before the add tile because getItem only falls back to
        // the tile past the collection.
        picUris.addAll(uris)
        adapter.addData(uris.map { false to it.toString() })
    }

    // Whether the touch lies within the vertical bounds of the remark input
    private fun isFocusInEditText(mv: MotionEvent): Boolean {
        val viewTmpLocation = intArrayOf(0, 0)
        requireView().findViewById<EditText>(R.id.reportRemark).getLocationInWindow(viewTmpLocation)

        val viewEndY = viewTmpLocation[1] + requireView().findViewById<EditText>(R.id.reportRemark).height
        val viewBeginY = viewTmpLocation[1]

        // Example: a remark top at 400 with height 120 gives 400..520, so a touch at y 530 returns
        // false and the remark loses focus.
        return mv.y.toInt() in viewBeginY..viewEndY
    }

    // Joins the picture URLs with commas
    private fun List<String>.toFormatString(): String {
        // Example: three URLs a, b and c give "a,b,c".
        val sb = StringBuilder()
        forEachIndexed { index, s ->
            sb.append(s)
            if (index < (picUris.size - 1)) {
                sb.append(",")
            }
        }
        return sb.toString()
    }

    /*******************************
     * permission check start
     *******************************/

    @NeedsPermission(Manifest.permission.CAMERA)
    fun selectPhoto() {
        // The picker reports back through onImagesSelected, which this fragment implements, and it
        // is shown on the child fragment manager.
        BottomSheetImagePicker.Builder("${supportActivity.packageName}.fileProvider")
            .cameraButton(ButtonType.Tile)
            .galleryButton(ButtonType.Tile)
            .columnSize(R.dimen.columnSize)
            .emptyText(R.string.no_content_yet)
            .loadingText(R.string.loading)
            .singleSelectTitle(R.string.choose_photo)
            .show(childFragmentManager)
    }

    /**
     * Runs once the user has chosen never to be asked again, so only a toast is shown.
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    fun onPermissionDenied() {
        ToastKit.show(R.string.lack_of_needed_permission)
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    fun onShowRationale() {
        // Confirming sends the user to the app settings page instead of asking again.
        newAlertDialog(R.string.need_camera_permission,
            confirm = {
                IntentKit.toAppSettingPage(supportActivity)
            })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the PermissionsDispatcher-generated handler, which calls selectPhoto
        // on grant or onPermissionDenied when the permission is denied for good.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /*******************************
     * permission check end
     *******************************/

    override fun onDestroyView() {
        (supportActivity as? HealthReportActivity)?.apply {
            // Without this the activity would keep calling into a fragment whose view is gone, and
            // requireView would throw.
            checkFocusInEditText = null
        }
        super.onDestroyView()
    }

    companion object {
        /**
         * Shows the picked pictures followed by one extra add tile: getItemCount is the collection
         * size plus one, and getItem returns placeHolder for any position past the collection, or
         * for every position when the collection is null.
         */
        class PictureSelectedAdapter(context: Context) : ListAdapter<Pair<Boolean, String?>>(context, null) {

            private val placeHolder = true to null

            /**
             * Both arguments receive the row's layout position.
             */
            var onDeletePic: ((imgPosition: Int, adapterPosition: Int) -> Unit)? = null

            override fun getItemCount(): Int {
                return super.getItemCount() + 1
            }

            override fun getItem(position: Int): Pair<Boolean, String?> {
                return collection?.getOrNull(position) ?: placeHolder
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Pair<Boolean, String?>) {
                when (entity.first) {
                    true -> {
                        // The add tile hides the delete button and shows the add icon.
                        holder.containerView!!.findViewById<View>(R.id.delPic).gone()
                        holder.containerView!!.findViewById<ShapeableImageView>(R.id.reportPic)
                            .setImageResource(R.drawable.ic_add_report_pic)
                    }
                    else -> {
                        holder.containerView!!.findViewById<View>(R.id.delPic).visible()
                        holder.containerView!!.findViewById<View>(R.id.delPic).setOnClickListener {
                            // layoutPosition is read at tap time, so it already reflects earlier
                            // deletions.
                            onDeletePic?.invoke(holder.layoutPosition, holder.layoutPosition)
                        }
                        // A null second is loaded as an empty string.
                        ImageKit.with(context)
                            .load(entity.second ?: "")
                            .into(holder.containerView!!.findViewById<ImageView>(R.id.reportPic))
                    }
                }
            }

            override fun setViewLayout(viewType: Int): Int {
                return R.layout.item_rv_upload_survey_report_pic
            }
        }
    }
}
