/*
 * Hosts a stack of fragments, starting with MiniChatListFragment, and keeps state shared across
 * them: the group list with the current position, the member list, an optional touch-down hook and
 * two reusable recording dialogs. Recording feedback is driven from outside through the show and
 * dismiss methods. A registered callback sees each touch-down before normal dispatch.
 */
package com.zenvolix.bestlink.module.home.personal

import android.app.Dialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Chronometer
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.ChatGroup
import com.zenvolix.bestlink.entity.GroupMemberInfo
import com.jstudio.jkit.dp

class MiniChatActivity : CommonActivity() {
    var position = 0
    /**
     * Reads groupInfoList at position on every access, so position must be a valid index; with the
     * empty default list, any read throws.
     */
    val group get() = groupInfoList[position]

    /**
     * Holds one hook at a time; assigning a new one replaces the previous one, and
     * unRegisterDispatchTouchEvent clears it.
     */
    var registerDispatchTouchEvent: ((ev: MotionEvent) -> Unit)? = null

    var groupInfoList: List<ChatGroup> = ArrayList()

    var groupMemberList: List<GroupMemberInfo> = ArrayList()

    override fun initialize() {
        autoHideKeyboard = false
        loadRootFragment(R.id.fragmentContainer, MiniChatListFragment())
    }

    override fun onBackPressedSupport() {
        // With more than one back-stack entry, a fragment is popped; otherwise the activity
        // finishes and runs any exit transition.
        if (supportFragmentManager.backStackEntryCount > 1) {
            pop()
        } else {
            ActivityCompat.finishAfterTransition(this)
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return super.dispatchTouchEvent(ev)
        // Only ACTION_DOWN reaches the hook; moves, ups and cancels go straight to normal
        // dispatch, which still runs for every event.
        if (ev.action != MotionEvent.ACTION_DOWN) {
            return super.dispatchTouchEvent(ev)
        }

        registerDispatchTouchEvent?.invoke(ev)

        return super.dispatchTouchEvent(ev)
    }

    fun unRegisterDispatchTouchEvent() {
        registerDispatchTouchEvent = null
    }

    /**
     * Built on first use and reused afterwards; a touch outside the dialog does not close it.
     */
    private val audioTipDialog by lazy {
        Dialog(this, R.style.LoadingDialogTheme).apply {
            this.setContentView(View.inflate(this@MiniChatActivity, R.layout.dialog_tip_audio_recording, null))
            setCanceledOnTouchOutside(false)
            setOnDismissListener(this@MiniChatActivity)
        }
    }

    private val cancelTipDialog by lazy {
        Dialog(this, R.style.LoadingDialogTheme).apply {
            this.setContentView(View.inflate(this@MiniChatActivity,R.layout.dialog_tip_cancel_audio_record,null))
            setCanceledOnTouchOutside(false)
            setOnDismissListener(this@MiniChatActivity)
        }
    }

    fun showAudioRecordDialog(controlChronometer: (chronometer: Chronometer,tip:TextView) -> Unit) {
        audioTipDialog.apply {
            // Setting the base 15 seconds ahead makes the elapsed time negative, so the display
            // counts from -00:15 up to 00:00; each call restarts the count and replaces the tick
            // listener.
            findViewById<Chronometer>(R.id.voiceTiming).base = SystemClock.elapsedRealtime() + 15 * 1000
            findViewById<Chronometer>(R.id.voiceTiming).start()
            findViewById<Chronometer>(R.id.voiceTiming).setOnChronometerTickListener {

                // strip the leading sign from the countdown text
                if (it.text.length >= 6) {
                    // For example, -00:09 has six characters and becomes 00:09 by keeping indices
                    // 1 to 5; shorter text is left as it is.
                    findViewById<Chronometer>(R.id.voiceTiming).text = it.text.subSequence(1, 6)
                }

                val tip = findViewById<TextView>(R.id.textTip)
                // Runs on every tick after the trim, so the caller sees unsigned text and the tip
                // view together.
                controlChronometer(it,tip)
            }
            show()
            // The dialog window is sized to 180dp square after it is shown, with the size
            // converted to whole pixels.
            window?.setLayout((180f.dp).toInt(), (180f.dp).toInt())
        }
    }

    fun dismissAudioRecordDialog() {
        audioTipDialog.dismiss()
    }

    fun showCancelTipDialog() {
        cancelTipDialog.show()
        cancelTipDialog.window?.setLayout((180f.dp).toInt(), (180f.dp).toInt())
    }

    fun dismissCancelTipDialog() {
        cancelTipDialog.dismiss()
    }

    val requestCode = 444
}
