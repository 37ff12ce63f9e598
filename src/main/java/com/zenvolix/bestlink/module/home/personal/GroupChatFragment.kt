/*
 * Group chat screen that loads a group's recent records and members, lets the user type text or
 * hold a button to record audio, and sends each message to the local list and then to a network
 * service picked by the group's product. The host MiniChatActivity supplies the group, the
 * recording dialogs and a touch hook that hides the keyboard. Recording state lives in
 * audioDuration and amrPath, which the dialog's tick callback, the record button's touch listener
 * and sendMessage all read or write. Permission-gated methods carry PermissionsDispatcher
 * annotations, which generate the WithPermissionCheck wrappers and the result handler this class
 * calls.
 */
package com.zenvolix.bestlink.module.home.personal

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.ChatRecord
import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesNetworkService
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesNetworkService
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.MediaPlayUtil
import com.zenvolix.bestlink.tools.MediaRecordUtil
import com.zenvolix.bestlink.tools.genAmrFileWithHexFrame
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.siphonAmrHexFrame
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import kotlin.math.abs
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.PermissionUtils
import permissions.dispatcher.RuntimePermissions
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

@RuntimePermissions
class GroupChatFragment : CommonFragment() {

    /**
     * The cast happens on first use, so hosting this fragment in any other activity throws
     * ClassCastException there.
     */
    private val miniChatActivity: MiniChatActivity by lazy { supportActivity as MiniChatActivity }

    /**
     * Read once when the fragment is constructed. When it is null, initialize pops the fragment
     * and sendMessage returns without doing anything.
     */
    private val user: User? = UserConfigMMKV.user

    /**
     * The recorder dialog's tick callback sets this value and the release handler checks it. Below
     * 1000 the recording is discarded, and at 15000 or more the tick stops the recorder itself.
     */
    private var audioDuration: Long = 0

    private lateinit var adapter: MiniChatRecordAdapter

    /**
     * Path kept from the last recorder stop. sendMessage copies it into audio records as
     * localAmrPath so they can be played from the local file.
     */
    private var amrPath: String? = null

    override fun setViewLayout() = R.layout.fragment_group_chat

    override fun initialize() {
        setAppBarTitle(miniChatActivity.group.name + "(${miniChatActivity.group.peopleNum})")
        UIKit.visible(requireView().findViewById<View>(R.id.appBarRightButton))
        requireView().findViewById<ImageView>(R.id.appBarRightButton).setImageResource(R.drawable.ic_title_menu)
        // The hook calls requireView, so onDestroyView must remove it before the view is gone.
        miniChatActivity.registerDispatchTouchEvent = { event ->
            // hide the soft keyboard when touching outside the send button
            val send = requireView().findViewById<View>(R.id.send)
            if (!isInView(event, send)) {
                UIKit.hideKeyboard(miniChatActivity)
            }
        }
        // pop does not end this method, so the adapter below is still built, with an empty uid.
        if (user == null) {
            pop()
        }
        adapter = MiniChatRecordAdapter(supportActivity, user?.uid.orEmpty())
        requireView().findViewById<RecyclerView>(R.id.chatRecordRecyclerView).adapter = adapter

        // Only models whose name contains GT3 or K9L are switched to text-only input, with both
        // toggles and the record button hidden. The contains match is case-sensitive.
        if (miniChatActivity.group.deviceModel?.contains("GT3") == true || miniChatActivity.group.deviceModel?.contains("K9L") == true) {
            UIKit.visible(requireView().findViewById<View>(R.id.message))
            UIKit.gone(requireView().findViewById<View>(R.id.showAudioBtn))
            //默认文字输入模式
            UIKit.gone(requireView().findViewById<View>(R.id.showKeyboard))
            UIKit.gone(requireView().findViewById<View>(R.id.soundRecording))
        }
    }

    override fun doExtra() {
        getChatRecord()
        getGroupMemberInfo()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            miniChatActivity.onBackPressedSupport()
        }
        requireView().findViewById<View>(R.id.appBarRightButton).setOnClickListener {
            startForResult(ChatGroupInfoFragment(), miniChatActivity.requestCode)
        }
        requireView().findViewById<View>(R.id.showAudioBtn).setOnClickListener {
            //文本切换语音前先检查权限
            enableAudioInputModelWithPermissionCheck(true)
        }

        requireView().findViewById<View>(R.id.showKeyboard).setOnClickListener {
            enableAudioInputModel(false)
        }

        // Without both permissions, the long press goes through the permission-checked audio mode
        // switch instead of recording. Once permission is granted, the user must long-press again
        // to record.
        requireView().findViewById<TextView>(R.id.soundRecording).setOnLongClickListener {
            if (!PermissionUtils.hasSelfPermissions(
                    miniChatActivity,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                enableAudioInputModelWithPermissionCheck(true)
                return@setOnLongClickListener true
            }
            //start record;
            startRecordWithPermissionCheck()
            return@setOnLongClickListener true
        }

        requireView().findViewById<TextView>(R.id.soundRecording).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    // sliding far away from the button cancels the recording
                    if (abs(event.y) >= 300f && MediaRecordUtil.isRecording()) {
                        // event.y is measured from the button's top edge, so the finger counts as
                        // far away at 300 px above or below that edge. Both state fields are
                        // cleared, so the release that follows sees audioDuration 0 and sends
                        // nothing.
                        miniChatActivity.showCancelTipDialog()
                        miniChatActivity.dismissAudioRecordDialog()
                        audioDuration = 0
                        amrPath = null
                        MediaRecordUtil.stopRecord(true)
                        v.performClick()
                        return@setOnTouchListener false
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    miniChatActivity.dismissAudioRecordDialog()
                    miniChatActivity.dismissCancelTipDialog()
                    // Anything under 1000 is discarded without sending, including the 0 left by a
                    // slide-cancel.
                    if (audioDuration < 1000) {
                        MediaRecordUtil.stopRecord(true)
                        return@setOnTouchListener false
                    }
                    // A null path from the recorder means there is nothing to send.
                    // At the 15 s cap the tick has already stopped the recorder and kept its path.
                    amrPath = MediaRecordUtil.stopRecord() ?: amrPath
                    amrPath ?: return@setOnTouchListener false
                    amrPath?.let {
                        // Integer division truncates, so a duration of 4500 is sent as 4.
                        val duration = MediaPlayUtil.getAudioDuration(it) / 1000
                        // Audio goes out as msgType 2, with the content taken from the recorded
                        // file by siphonAmrHexFrame.
                        sendMessage(
                            2,
                            siphonAmrHexFrame(it, true, false),
                            duration
                        )
                    }
                    v.performClick()
                    return@setOnTouchListener false
                }
                else -> {
                    v.performClick()
                    return@setOnTouchListener false
                }
            }
            return@setOnTouchListener false
        }


        val message = requireView().findViewById<AppCompatEditText>(R.id.message)
        // Shows the send button only while there is text. The inputLayout change is animated only
        // when the button's visibility actually flips.
        message.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val isNotEmpty = !s.isNullOrEmpty()
                if (isNotEmpty) {
                    val send = requireView().findViewById<View>(R.id.send)
                    if (send.visibility != android.view.View.VISIBLE)
                        TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.inputLayout))
                    // The toast repeats on every edit at 29 characters or more; the text itself is
                    // not shortened here.
                    if (s!!.length >= 29) {
                        ToastKit.show(R.string.max_word_num_in_chat)
                    }
                } else {
                    val send = requireView().findViewById<View>(R.id.send)
                    if (send.visibility == android.view.View.VISIBLE)
                        TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.inputLayout))
                }
                requireView().findViewById<View>(R.id.send).visibility =
                    if (isNotEmpty) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = Unit
        })

        requireView().findViewById<View>(R.id.send).setOnClickListener {
            val input = requireView().findViewById<AppCompatEditText>(R.id.message).text.toString()
            if (input.isNotEmpty()) {
                sendMessage(1, input)
                // Clearing the field fires the watcher, which hides the send button again.
                requireView().findViewById<AppCompatEditText>(R.id.message).setText("")
            }
        }

        // Playback uses the local file from this session first, then the remote URL if it is
        // non-empty. Otherwise it uses a file that genAmrFileWithHexFrame builds from the record's
        // content.
        adapter.onAudioMsgClick = {
            val item = adapter.getItem(it)
            val amrPath = item.localAmrPath
                ?: (item.amrOssUrl.ifEmpty { genAmrFileWithHexFrame(item.content) })
            MediaPlayUtil.playAudio(
                amrPath,
                { showProgressDialog(R.string.playing_audio) },
                { dismissProgressDialog() },
                false
            )

        }
    }

    /**
     * Shows the recording dialog and starts the recorder. Each tick sets audioDuration to now
     * minus the chronometer base plus 15000, so a difference of -14000 gives 1000. Once the value
     * reaches 15000, the tick stops the recorder, keeps the returned path in amrPath and freezes
     * the chronometer on the max-duration text. That is why the release handler falls back to
     * amrPath.
     */
    @NeedsPermission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun startRecord() {
        miniChatActivity.showAudioRecordDialog { chronometer, _ ->
            audioDuration = SystemClock.elapsedRealtime() - chronometer.base + 1000 * 15
            if (audioDuration >= 1000 * 15) {
                amrPath = MediaRecordUtil.stopRecord()
                chronometer.stop()
                chronometer.textSize = 16f
                chronometer.setText(R.string.max_audio_duration)
            }
        }
        // Cleared before starting so a path left from an earlier recording is not attached to this
        // one.
        amrPath = null
        MediaRecordUtil.startRecord()
    }

    /**
     * Switches between audio mode, which shows the keyboard toggle and record button, and text
     * mode, which shows the message field and audio toggle. The keyboard button calls this
     * directly with false, so that switch skips the permission check.
     */
    @NeedsPermission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun enableAudioInputModel(enable: Boolean) {
        requireView().findViewById<View>(R.id.showKeyboard).visibility =
            if (enable) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.soundRecording).visibility =
            if (enable) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.message).visibility =
            if (enable) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.showAudioBtn).visibility =
            if (enable) View.GONE else View.VISIBLE
        // Send is visible only in text mode with non-empty text, the same rule the text watcher
        // applies.
        requireView().findViewById<View>(R.id.send).visibility =
            if (!enable && !requireView().findViewById<AppCompatEditText>(R.id.message).text.isNullOrEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        if (enable) {
            UIKit.hideKeyboard(miniChatActivity)
        }
    }


    /**
     * Requests the first page of up to 50 records with the decrypt header and decoder enabled. The
     * response order is reversed before display, and sendMessage later appends new records after
     * these.
     */
    private fun getChatRecord() {
        rxLifeScope.execute {
            val list = RxHttp.getEncrypt("/chat/group/chat/record")
                .addAll(hashMapOf("groupId" to miniChatActivity.group.groupId, "pageNum" to 1, "pageSize" to 50))
                .addHeader("decrypt","1")
                .setDecoderEnabled(true)
                .toParser(ChatRecordListParser())
                .await()
            adapter.setData(list.reversed())
        }
    }

    /**
     * The parsed list is stored only on the host activity; this fragment does not read it back.
     */
    private fun getGroupMemberInfo() {
        rxLifeScope.launch {
            val list = RxHttp.getEncrypt("/chat/group/user/list")
                .addAll(hashMapOf("groupId" to miniChatActivity.group.groupId))
                .addHeader("decrypt","1")
                .setDecoderEnabled(true)
                .toParser(GroupMemberInfoListParser())
                .await()
            miniChatActivity.groupMemberList = list
        }
    }

    /**
     * Adds the record to the list and scrolls to it before any network send starts. Text uses
     * msgType 1 and copies content into msgFormat and originText, while audio uses 2 and links the
     * current amrPath. Products other than k9l and bestlink-f get only the local record. duration
     * stays 0 for text.
     */
    private fun sendMessage(msgType: Int, content: String, duration: Int = 0) {
        user ?: return
        val chatRecord = ChatRecord(
            content = content,
            createTime = TimeKit.toPatternString(System.currentTimeMillis(), "HH:mm"),
            groupId = miniChatActivity.group.groupId,
            msgType = msgType,
            msgFormat = if (msgType == 1) content else null,
            originText = if (msgType == 1) content else null,
            crowdChatId = user.uid,
            localAmrPath = if (msgType == 2) amrPath else null
        )
        adapter.addData(chatRecord)
        requireView().findViewById<RecyclerView>(R.id.chatRecordRecyclerView)
            .scrollToPosition(adapter.itemCount - 1)
        when (miniChatActivity.group.product) {
            "k9l" -> sendMessageToKSeries(msgType, content)
            "bestlink-f" -> sendMessageToFSeries(msgType, content, duration)
        }
    }

    /**
     * This series receives no duration, even for audio.
     */
    private fun sendMessageToKSeries(msgType: Int, content: String) {
        rxLifeScope.launch {
            if (msgType == 1) {
                KSeriesNetworkService.sendTextMessage(content, miniChatActivity.group.imei)
            } else {
                KSeriesNetworkService.sendAudioMessage(
                    content,
                    miniChatActivity.group.imei
                )
            }
        }
    }

    private fun sendMessageToFSeries(msgType: Int, content: String, duration: Int) {
        rxLifeScope.launch {
            if (msgType == 1) {
                FSeriesNetworkService.sendTextMessage(
                    content,
                    miniChatActivity.group.imei
                )
            } else {
                FSeriesNetworkService.sendAudioMessage(
                    content,
                    duration,
                    miniChatActivity.group.imei
                )
            }
        }
    }

    /**
     * Only an OK result retitles the bar. The name comes from arg1, while the member count still
     * comes from the host's group.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        setAppBarTitle(data?.getString("arg1").toString() + "(${miniChatActivity.group.peopleNum})")
    }

    /**
     * Checks whether the event's x and y fall within the view's window position, inclusive of both
     * edges. A view at (100, 800) sized 200 by 100 accepts x from 100 to 300 and y from 800 to
     * 900.
     */
    private fun isInView(ev: MotionEvent, v: View): Boolean {
        val location = intArrayOf(0, 0)
        val rect = intArrayOf(0, 0)
        v.getLocationInWindow(location)
        rect[0] = location[0] + v.width
        rect[1] = location[1] + v.height
        val x = ev.x.toInt()
        val y = ev.y.toInt()
        return x in location[0]..rect[0] && y in location[1]..rect[1]
    }

    /**
     * Tears down everything tied to this view: both dialogs, the touch hook that calls
     * requireView, and the recorder.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        miniChatActivity.dismissAudioRecordDialog()
        miniChatActivity.dismissCancelTipDialog()
        miniChatActivity.unRegisterDispatchTouchEvent()
        MediaRecordUtil.releaseRecord()
    }

    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onPermissionDenied() {
        ToastKit.show(R.string.lack_of_needed_permission)
    }

    /**
     * The dialog's action opens the app's settings page, because the system will no longer show
     * the permission prompt.
     */
    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onNeedAudioAboutPermission() {
        newAlertDialog(R.string.need_audio_permission, {
            IntentKit.toAppSettingPage(miniChatActivity)
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated function
        onRequestPermissionsResult(requestCode, grantResults)
    }
}
