/*
 * Builds the personal tab from a fixed list of seven entrances, and a tap routes each one by its
 * id to a screen; the header opens the personal details. The membership line follows the host
 * activity's live VIP info. The avatar and nickname are read from the stored user each time the
 * tab becomes visible.
 */
package com.zenvolix.bestlink.module.home.personal

import android.content.Intent
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.SettingEntrance
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.home.HomeActivity
import com.zenvolix.bestlink.module.home.health.HealthDocumentActivity
import com.zenvolix.bestlink.module.settings.SettingsActivity
import com.zenvolix.bestlink.module.settings.SettingsFragment.Companion.SettingEntranceAdapter
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.toPatternString
import kotlinx.android.synthetic.main.fragment_personal.*

/**
 * The "me" tab (HomeActivity slot 3): own avatar and name, the membership the server reports for
 * this user (HomeActivity.liveMyVipInfo), and the entries to the personal screens.
 */
class PersonalFragment : CommonFragment() {

    // Ids must match the when branches in bindEvent, since an id without a branch does nothing on
    // tap. The last argument is empty for every entrance.
    private val entrances = arrayListOf(
        SettingEntrance(1, R.drawable.ic_user_profile, R.string.set_personal_info, ""),
        SettingEntrance(2, R.drawable.ic_notification, R.string.notification_center, ""),
        SettingEntrance(3, R.drawable.ic_wearing_state, R.string.mini_chat, ""),
        SettingEntrance(4, R.drawable.ic_past_medical_history, R.string.my_health_file, ""),
        SettingEntrance(5, R.drawable.ic_info, R.string.about_us, ""),
        SettingEntrance(6, R.drawable.ic_alert_reminder, R.string.feedback, ""),
        SettingEntrance(7, R.drawable.ic_settings, R.string.setting, ""),
    )

    private lateinit var adapter: SettingEntranceAdapter

    override fun setViewLayout() = R.layout.fragment_personal

    override fun initialize() {
        adapter = SettingEntranceAdapter(supportActivity, entrances)
        personalEntranceList.adapter = adapter
    }

    override fun bindEvent() {
        personalHeader.setOnClickListener {
            startActivity(Intent(supportActivity, PersonalDetailActivity::class.java))
        }
        // Routing goes by the entrance id, not the position, so reordering the list keeps each tap
        // on its screen.
        adapter.setOnItemClickBlock { _, position, _ ->
            when (adapter.getItem(position).id) {
                // Entry 1 opens the same screen as the header.
                1 -> startActivity(Intent(supportActivity, PersonalDetailActivity::class.java))
                2 -> IntentKit.start(supportActivity, NotificationCenterActivity::class.java)
                3 -> IntentKit.start(supportActivity, MiniChatActivity::class.java)
                4 -> HealthDocumentActivity.viewMyDocument(supportActivity)
                5 -> IntentKit.start(supportActivity, AboutUsActivity::class.java)
                6 -> IntentKit.start(supportActivity, FeedbackActivity::class.java)
                7 -> SettingsActivity.openDefaultSettings(supportActivity)
            }
        }
        // Only what the server answered is shown; until then the not-a-member text stays.
        (supportActivity as? HomeActivity)?.liveMyVipInfo?.observe(this) {
            // Only vipState 1 counts as a member. A missing effective date is formatted from 0L
            // rather than left out.
            personalVipInfo.text = if (it.vipState == 1) {
                getString(R.string.member_until, (it.effectiveDate ?: 0L).toPatternString("yyyy-MM-dd"))
            } else {
                getString(R.string.no_open_vip)
            }
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // The profile may have been edited meanwhile.
        val user = UserConfigMMKV.user ?: return
        // These run only when a user is stored; without one, the header keeps what it showed
        // before.
        personalAvatar.auto(user)
        personalName.text = user.nickName
    }
}
