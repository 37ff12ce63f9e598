/*
 * Shows two notification switches, each backed by a different store. The first row reads and
 * writes a flag in AppConfigMMKV. The second row is loaded from the server's user config in
 * doExtra and posted back whenever it is flipped. If that post fails, the row is set back to its
 * old value. The adapter reports switch changes by row position through onToggleChange, which
 * bindEvent sets. Both network paths stop early when no user is stored.
 */
package com.zenvolix.bestlink.module.settings

import android.content.Context
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.AlertConfig
import com.zenvolix.bestlink.entity.NotificationToggle
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import kotlinx.android.synthetic.main.fragment_notification_setting.*
import kotlinx.android.synthetic.main.item_rv_notification_toggle.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class NotificationSettingFragment : CommonFragment() {

    override fun setViewLayout(): Int = R.layout.fragment_notification_setting

    private lateinit var adapter: NotificationToggleAdapter

    /**
     * Rows are addressed by list index, not by the ids 1 and 2: index 0 is the notification flag
     * and index 1 is the sport reminder. The first row's state is read from AppConfigMMKV when the
     * fragment is constructed.
     */
    val entrances = arrayListOf(
        NotificationToggle(
            1,
            R.string.allow_to_receive_notification,
            AppConfigMMKV.notificationToggle
        ),
        NotificationToggle(
            2,
            R.string.allow_daily_sport_remind,
            false
        )
    )

    override fun initialize() {
        setAppBarTitle(R.string.notification_setting)
        adapter = NotificationToggleAdapter(supportActivity, entrances)
        notificationRecyclerView.addPaddingItemDecoration()
        notificationRecyclerView.adapter = adapter
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener {
            (supportActivity).onBackPressed()
        }

        // Position 0 is saved locally right away, while position 1 goes to the server. Any other
        // position is ignored.
        adapter.onToggleChange = { position, isChecked ->
            when (position) {
                0 -> {
                    AppConfigMMKV.notificationToggle = isChecked
                }
                1 -> {
                    sportSwitchChange(isChecked)
                }
            }
        }
    }

    private fun sportSwitchChange(flag: Boolean) {
        val user = UserConfigMMKV.user ?: return
        // The second lambda is the error handler. The success path leaves entrances[1] untouched.
        rxLifeScope.launch({
            val body = hashMapOf(
                "createUserUid" to user.uid,
                "uid" to user.uid,
                "sportSwitch" to (if (flag) 1 else 0)
            )
            RxHttp.postEncryptJson("/user/config/update")
                .addAll(JsonKit.parseToJson(body))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {})
                .await()
        }, {
            // This resets the entry to its pre-toggle value: a failed switch to on stores false.
            // Rebinding the row then shows it, and fillContent clears the listener first, so the
            // reset does not send another request.
            entrances[1].isTurnOn = !flag
            adapter.notifyItemChanged(1)
        })
    }

    override fun doExtra() {
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.launch {
            val config = RxHttp.getEncrypt("/user/config/query")
                .addAll(hashMapOf("uid" to user.uid))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<AlertConfig>() {})
                .await()
            // If sportSwitch is 0, the row already shows its initial false, so only the value 1
            // needs a redraw.
            entrances[1].isTurnOn = config.sportSwitch == 1
            if (config.sportSwitch == 1) {
                adapter.notifyItemChanged(1)
            }
        }
    }

    companion object {
        class NotificationToggleAdapter(
            context: Context,
            collection: MutableList<NotificationToggle>
        ) : ListAdapter<NotificationToggle>(context, collection) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_notification_toggle

            /**
             * Called with the bound position and the new checked state. It stays null until
             * bindEvent assigns it.
             */
            var onToggleChange: ((Int, Boolean) -> Unit)? = null

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: NotificationToggle
            ) {
                holder.entranceName.setText(entity.name)
                // Recycled holders still carry the listener from their previous row. Clearing it
                // stops the isChecked assignment below from reporting a change that the user did
                // not make.
                holder.toggle.setOnCheckedChangeListener(null)
                holder.toggle.isChecked = entity.isTurnOn
                holder.toggle
                    .setOnCheckedChangeListener { _, isChecked ->
                        onToggleChange?.invoke(position, isChecked)
                    }
            }
        }
    }

}
