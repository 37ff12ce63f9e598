/*
 * Runs a chat screen where the user exchanges text and photo messages with an expert. On start,
 * the history is loaded from the server into the list adapter, and the list's LoadService switches
 * between content and a retryable error page. Text goes out through an encrypted push request and
 * is appended only after the server answers. A photo is appended at once with its local Uri and
 * handed to a WorkManager worker, whose output later fills the record's content. The input bar
 * swaps its photo and send buttons as the text field empties or fills.
 */
package com.zenvolix.bestlink.module.home.health

import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.rxLifeScope
import androidx.transition.TransitionManager
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.PhotoViewerActivity
import com.zenvolix.bestlink.entity.ExpertConsultRecord
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.setListRetry
import com.zenvolix.bestlink.tools.showErrorToast
import com.zenvolix.bestlink.worker.ExpertConsultSyncingWorker
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.kroegerama.imgpicker.BottomSheetImagePicker
import com.kroegerama.imgpicker.ButtonType
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_expert_consult.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class ExpertConsultActivity : CommonActivity(), BottomSheetImagePicker.OnImagesSelectedListener {
    private lateinit var adapter: ExpertConsultRecordAdapter
    private lateinit var loadService: LoadService<Any>

    override fun initialize() {
        setAppBarTitle(R.string.expert_consult)
        // This screen hides the keyboard itself in dispatchTouchEvent, sparing touches on the
        // input bar.
        autoHideKeyboard = false
        adapter = ExpertConsultRecordAdapter(this)
        messageList.adapter = adapter
        // Registering wraps messageList, so the success and error pages set in getHistoryRecords
        // replace the list in place.
        loadService = LoadSir.getDefault().register(messageList)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }
        choosePhoto.setOnClickListener {
            selectPhoto()
        }
        send.setOnClickListener {
            // Only empty text is skipped; text made only of spaces is still sent.
            if (message.text.isNullOrEmpty().not()) {
                // The time uses a 24-hour clock, so 2:05 pm shows as 14:05.
                val time = TimeKit.toPatternString(Calendar.getInstance().timeInMillis, "HH:mm")
                sendMessage(
                    ExpertConsultRecord(
                        1,
                        1,
                        1,
                        message.text.toString(),
                        time
                    )
                )
                // Clearing the field also fires the watcher below, which brings the photo button
                // back before the push finishes.
                message.setText("")
            }
        }
        message.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s?.toString().isNullOrEmpty()) {
                    // The transition starts only when the visibility really changes, so typing
                    // into a field that already has text does not animate each keystroke.
                    if (choosePhoto.visibility != View.VISIBLE) {
                        TransitionManager.beginDelayedTransition(inputLayout)
                    }
                    UIKit.visible(choosePhoto)
                    UIKit.gone(send)
                } else {
                    if (send.visibility != View.VISIBLE) {
                        TransitionManager.beginDelayedTransition(inputLayout)
                    }
                    UIKit.gone(choosePhoto)
                    UIKit.visible(send)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Retry from the error page reruns the same history request.
        loadService.setListRetry { getHistoryRecords() }
        adapter.setOnItemClickBlock { _, position, _ ->
            val item = adapter.getItem(position)
            // A photo that is still uploading has no content yet, so it opens from its local Uri
            // instead.
            val msgContent = item.msgContent ?: item.localeUri.toString()
            // Type 2 marks photo records, the same value that onImagesSelected and sendPhoto use.
            if (item.msgType == 2) {
                PhotoViewerActivity.showPhoto(this@ExpertConsultActivity, msgContent)
            }
        }
    }

    // Hides the keyboard when a touch starts outside the input layout
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev ?: super.dispatchTouchEvent(ev)
        if (ev!!.action == MotionEvent.ACTION_DOWN) {
            if (!isFocusInInputLayout(ev)) {
                UIKit.hideKeyboard(this)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Only the vertical band counts, bounded inclusively by the layout's top in window coordinates
     * and top plus height. With top 1700 and height 120, a touch at y 1820 is inside and 1821 is
     * outside.
     */
    private fun isFocusInInputLayout(ev: MotionEvent): Boolean {
        val location = intArrayOf(0, 0)
        inputLayout.getLocationInWindow(location)
        val top = location[1]
        val bottom = top + inputLayout.height
        val y = ev.y.toInt()
        if (top <= y && y <= bottom) {
            return true
        }
        return false
    }

    override fun setViewLayout(): Int = R.layout.activity_expert_consult

    override fun doExtra() {
        getHistoryRecords()
    }

    private fun selectPhoto() {
        // The camera tile needs a content authority built from the package name, so it must match
        // the app's declared FileProvider authority.
        BottomSheetImagePicker.Builder(packageName + ".fileProvider")
            .cameraButton(ButtonType.Tile)
            .galleryButton(ButtonType.Tile)
            .columnSize(R.dimen.columnSize)
            .emptyText(R.string.no_content_yet)
            .loadingText(R.string.loading)
            .singleSelectTitle(R.string.please_choose_photo_or_camera)
            .show(supportFragmentManager)
    }

    private fun getHistoryRecords() {
        rxLifeScope.execute(
            {
                // History is fetched under the logged-in user's uid, the one sendMessage and the
                // photo worker push under.
                val params = hashMapOf("userUid" to UserConfigMMKV.getUser()?.uid)
                val records = RxHttp.postEncryptJson("/expert/consulta/user/records/list")
                    .addAll(JsonKit.parseToJson(params))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyArrayParser<ExpertConsultRecord>() {})
                    .await()
                adapter.setData(records)
                loadService.showSuccess()
            },
            {
                showErrorToast(it.getErrorMsg())
                // On failure the list shows the error page, whose retry, set in bindEvent, calls
                // this method again.
                loadService.showCallback(ListErrorCallback::class.java)
            },
            {
                // The progress dialog shown here is dismissed in the last block.
                showProgressDialog(R.string.loading)
            },
            {
                dismissProgressDialog()
            }
        )
    }

    private fun sendMessage(message: ExpertConsultRecord) {
        rxLifeScope.execute({
            // Only uid, type and content go to the server; the time stays on the local record.
            val map = hashMapOf<String, Any?>()
            map["userUid"] = UserConfigMMKV.getUser()?.uid
            map["msgType"] = message.msgType
            map["msgContent"] = message.msgContent
            RxHttp.postEncryptJson("/expert/consulta/user/push")
                .addAll(JsonKit.parseToJson(map))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {})
                .await()
            // The record is added only after the push returns, so if the request throws, the
            // message never appears in the list.
            adapter.addData(message)
            // This scrolls to the last index, for example position 4 when the adapter holds 5
            // records.
            messageList.scrollToPosition(adapter.itemCount - 1)
        })
    }

    // Uploads the photo in the background and puts the returned content into the record of that photo
    private fun sendPhoto(uri: Uri) {
        val request = OneTimeWorkRequestBuilder<ExpertConsultSyncingWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf("arg1" to uri.toString()))
            .build()
        WorkManager.getInstance(this).enqueue(request)
        // The LiveData reports every state change, and the observer is tied to this activity, so a
        // record is only filled while the screen is alive.
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(request.id).observe(this) {
            // Finished covers succeeded, failed and cancelled; on failure or cancel the output
            // data is empty, so msgContent stays null.
            if (it != null && it.state.isFinished) {
                val msgContent = it.outputData.getString("arg2")
                // This picks the newest photo record with this Uri and no content. If the same Uri
                // was sent twice, the first worker to finish fills the later record and the next
                // fills the earlier one.
                val photoMessage = (0 until adapter.itemCount).map { index -> adapter.getItem(index) }
                    .lastOrNull { record -> record.msgType == 2 && record.localeUri == uri && record.msgContent == null }
                photoMessage?.msgContent = msgContent
            }
        }
    }

    override fun onImagesSelected(uris: List<Uri>, tag: String?) {
        // The picker is single-select, so only the first Uri is used.
        val uri = uris.first()
        val time = TimeKit.toPatternString(Calendar.getInstance().timeInMillis, "HH:mm")
        // The record goes in before the upload and with no content, which is what the matcher in
        // sendPhoto looks for.
        adapter.addData(
            ExpertConsultRecord(
                msgType = 2,
                msgTime = time,
                localeUri = uri
            )
        )
        messageList.scrollToPosition(adapter.itemCount - 1)
        sendPhoto(uri)
    }

}
