/*
 * Takes a signed-in user through two profile steps, showing one of two layouts at a time and
 * moving forward with next. Some edits wait on the activity until commit (sex and birthday) or
 * until uploadBpInfo runs (the blood pressure pair); body values and the avatar are sent as soon
 * as they are picked. The stored UserConfigMMKV user supplies the defaults and the checks.
 * commitStep checks the current step and hands its params to savePersonalInfo together with a
 * NextStepAction. When fetchUserInfo posts userBasicInfo, the observer set in doExtra redraws the
 * body labels from the stored user.
 */
package com.zenvolix.bestlink.module.guide

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.AreaPickerDialog
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.DatePickerDialog
import com.zenvolix.bestlink.basic.GlobalVar
import com.zenvolix.bestlink.basic.RulerDialog
import com.zenvolix.bestlink.entity.Area
import com.zenvolix.bestlink.entity.UserBasicInfo
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.home.personal.EditGenderDialog
import com.zenvolix.bestlink.module.settings.SettingsActivity
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.tools.changeTimeToStamp
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.view.AvatarView
import com.jstudio.jkit.FileKit
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.round
import com.kroegerama.imgpicker.BottomSheetImagePicker
import com.kroegerama.imgpicker.ButtonType
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.param.RxHttp

/**
 * Profile completion after sign-in, opened by navigateToHome while the name, nickname, birthday or
 * a body value is missing. Step 1 (avatar, name, nickname, gender, birthday) is saved to the family
 * profile; in step 2 height, weight and waist are saved to the basic info as they are picked, area
 * and blood pressure are optional. The goals then follow in guidance mode, which ends at home.
 */
class SetPersonalInfoActivity : CommonActivity(), BottomSheetImagePicker.OnImagesSelectedListener {

    /**
     * Picked systolic and diastolic values; 0 means not picked, and uploadBpInfo sends nothing
     * while either value is still 0.
     */
    var sBpValue = 0
    var dBpValue = 0
    /**
     * Each posted value, including null, triggers showBodyInfo, which reads the stored user rather
     * than this value.
     */
    val userBasicInfo = MutableLiveData<UserBasicInfo?>()

    /**
     * Lazy, so the views are looked up only after the layout is set; the list index matches step.
     */
    private val steps by lazy { listOf<View>(findViewById(R.id.basicInfoLayout), findViewById(R.id.bodyInfoLayout)) }
    /**
     * 0 shows the basic info layout and 1 the body layout; it only ever increases, through next.
     */
    private var step = 0
    private var sex: Int? = null
    private var birthday: String? = null

    override fun setViewLayout() = R.layout.activity_set_personal_info

    override fun initialize() {
        setAppBarTitle(R.string.set_personal_info)
        // With no stored user, no field is filled and showBodyInfo is not called.
        val user = UserConfigMMKV.user ?: return
        findViewById<AvatarView>(R.id.avatar).auto(user)
        // Names holding "*" are masked placeholders, which navigateToHome does not accept.
        findViewById<EditText>(R.id.userName).setText(user.userName?.takeUnless { it.contains("*") })
        findViewById<EditText>(R.id.nickName).setText(user.nickName?.takeUnless { it.contains("*") })
        sex = user.sex
        findViewById<TextView>(R.id.gender).text = user.genderStr
        birthday = user.birthday
        findViewById<TextView>(R.id.birthday).text = birthday
        // Body labels stay empty for any value still at 0.
        showBodyInfo()
    }

    override fun bindEvent() {
        findViewById<View>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        findViewById<View>(R.id.signOut).setOnClickListener(SignOutClickListener())
        findViewById<View>(R.id.avatar).setOnClickListener {
            BottomSheetImagePicker.Builder("$packageName.fileProvider")
                .cameraButton(ButtonType.None)
                .galleryButton(ButtonType.Tile)
                .columnSize(R.dimen.columnSize)
                .singleSelectTitle(R.string.choose_photo)
                .emptyText(R.string.no_content_yet)
                .loadingText(R.string.loading)
                .show(supportFragmentManager)
        }
        findViewById<View>(R.id.randomNickname).setOnClickListener {
            // The random nickname replaces whatever was typed.
            rxLifeScope.execute {
                val nickname = getRequest("/user/login/getNameRandom", hashMapOf()).toParser(RandomNicknameParser()).await()
                findViewById<EditText>(R.id.nickName).setText(nickname)
            }
        }
        findViewById<View>(R.id.gender).setOnClickListener {
            EditGenderDialog().apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                // sex is null until a choice is made, so -1 is passed in that case.
                defaultSelect = sex ?: -1
                // Only 1 is labelled male; any other confirmed value is labelled female.
                onConfirmBlock = {
                    this@SetPersonalInfoActivity.sex = it
                    this@SetPersonalInfoActivity.findViewById<TextView>(R.id.gender).setText(if (it == 1) R.string.male else R.string.female)
                }
            }.show(supportFragmentManager, null)
        }
        findViewById<View>(R.id.birthday).setOnClickListener {
            // Months count from 0: the range starts on 1 February 1900 and an empty birthday opens on 1 February 1980.
            val selected = Calendar.getInstance().apply {
                // A stored birthday is parsed with yyyy-MM-dd, the same pattern the picker result
                // is written in below.
                if (birthday.isNullOrEmpty()) set(1980, 1, 1) else timeInMillis = changeTimeToStamp(birthday!!, "yyyy-MM-dd")
            }
            // The latest date that can be picked is today.
            DatePickerDialog.show(supportFragmentManager, selected, Calendar.getInstance().apply { set(1900, 1, 1) }, Calendar.getInstance()) {
                birthday = TimeKit.toPatternString(it, "yyyy-MM-dd")
                findViewById<TextView>(R.id.birthday).text = birthday
            }
        }
        // Each body value has its own ruler range and default; the default is used when the stored
        // value lies outside the range, as 0 does before it is set (height 0 is not in 100 to 250,
        // so the ruler opens at 170).
        findViewById<View>(R.id.height).setOnClickListener { pickBodyValue("height", R.string.height, 100f, 250f, 170f) }
        findViewById<View>(R.id.weight).setOnClickListener { pickBodyValue("weight", R.string.weight, 30f, 200f, 60f) }
        // The waist is stored and sent under the key m62.
        findViewById<View>(R.id.waist).setOnClickListener { pickBodyValue("m62", R.string.waist, 30f, 300f, 80f) }
        findViewById<View>(R.id.waistExplain).setOnClickListener {
            M62ExplainDialogFragment().apply { setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme) }
                .show(supportFragmentManager, null)
        }
        findViewById<View>(R.id.area).setOnClickListener { AreaPickerDialog.show(supportFragmentManager, AreaPickListener(this)) }
        findViewById<View>(R.id.bloodPressure).setOnClickListener {
            BpInputRulerDialog.show(supportFragmentManager, BloodPressurePickListener(this))
        }
        // Commits whichever step is visible.
        findViewById<View>(R.id.nextStep).setOnClickListener { commitStep() }
    }

    override fun doExtra() {
        // Registered here rather than in initialize; every post to userBasicInfo redraws the body
        // labels.
        userBasicInfo.observe(this) { showBodyInfo() }
    }

    /**
     * The flow cannot be skipped: back only offers to quit the app.
     */
    override fun onBackPressedSupport() {
        newAlertDialog(R.string.quit_when_one_step_left, QuitAppAction)
    }

    /**
     * Shows the following step; after the last one the goals open in guidance mode.
     */
    fun next() {
        // step is increased first, so after the second layout it equals steps.size and the goals
        // screen opens instead.
        step++
        if (step < steps.size) {
            steps.forEachIndexed { index, view -> view.isVisible = index == step }
        } else {
            // Passing true opens the goals in guidance mode; this activity then finishes, so back
            // does not return to it.
            SettingsActivity.openTargetSettings(this, true)
            finish()
        }
    }

    private fun commitStep() {
        // Without a stored user, the button does nothing.
        val user = UserConfigMMKV.user ?: return
        // Stays empty on the second step, because the body values were saved as they were picked;
        // savePersonalInfo is still called.
        val params = hashMapOf<String, Any>()
        if (step == 0) {
            val userName = findViewById<EditText>(R.id.userName).text.toString().trim()
            val nickName = findViewById<EditText>(R.id.nickName).text.toString().trim()
            // Names containing * are rejected along with empty ones, matching the masked names
            // that initialize leaves out.
            if (userName.isEmpty() || nickName.isEmpty() || userName.contains("*") || nickName.contains("*")
                || sex == null || birthday.isNullOrEmpty()
            ) {
                ToastKit.show(R.string.complete_personal_info)
                return
            }
            params["userName"] = userName
            params["nickName"] = nickName
            params["sex"] = sex!!
            params["birthday"] = birthday!!
        } else if (user.height == 0.0 || user.weight == 0.0 || user.m62 == 0.0) {
            ToastKit.show(R.string.complete_personal_info)
            return
        }
        rxLifeScope.execute({
            // The last-step flag is true only when step is 1, since there are two layouts.
            savePersonalInfo(params, user, step == steps.size - 1, NextStepAction(this@SetPersonalInfoActivity))
        }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
    }

    private fun pickBodyValue(key: String, title: Int, min: Float, max: Float, default: Float) {
        val user = UserConfigMMKV.user ?: return
        // Any key other than height and weight reads m62.
        val current = when (key) {
            "height" -> user.height
            "weight" -> user.weight
            else -> user.m62
        }.toFloat()
        val unit = forString(if (key == "weight") R.string.kilogram else R.string.cm)
        RulerDialog.show(supportFragmentManager, forString(title), unit, min, max, if (current in min..max) current else default) {
            // The pick is saved at once, with no area arguments.
            updatePersonalInfo(key, it.toDouble(), null, null, null)
        }
    }

    private fun showBodyInfo() {
        val user = UserConfigMMKV.user ?: return
        // A value of 0.0 leaves the label empty; any other value is rounded and labelled with its
        // unit.
        findViewById<TextView>(R.id.height).text = if (user.height == 0.0) "" else "${forString(R.string.height)}: ${user.height.round()} ${forString(R.string.cm)}"
        findViewById<TextView>(R.id.weight).text = if (user.weight == 0.0) "" else "${forString(R.string.weight)}: ${user.weight.round()} ${forString(R.string.kilogram)}"
        findViewById<TextView>(R.id.waist).text = if (user.m62 == 0.0) "" else "${forString(R.string.waist)}: ${user.m62.round()} ${forString(R.string.cm)}"
    }

    /**
     * Saves one basic value (height, weight, m62) or, for "area", the picked areas.
     */
    fun updatePersonalInfo(key: String, value: Double, country: Area?, province: Area?, city: Area?) {
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.execute({
            updateBasicInfo(user, key, country, province, city, value)
            // The area label changes only after updateBasicInfo returns, so a failed save leaves
            // the old text.
            if (key == "area") findViewById<TextView>(R.id.area).text = listOfNotNull(country, province, city).joinToString(" ")
        }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
    }

    suspend fun uploadBpInfo() {
        // Blood pressure is optional; nothing is sent until both values were picked.
        if (sBpValue == 0 || dBpValue == 0) return
        // Only reached when both values are set; they are sent as sbp and dbp.
        RxHttp.postEncryptJson("/bp/calibration/data")
            .addAll(JsonKit.parseToJson(hashMapOf("sbp" to sBpValue, "dbp" to dBpValue)))
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(UploadBpInfoParser())
            .await()
    }

    /**
     * Reloads the stored user from the family profile and the basic info, then posts the basic
     * info so the body values are shown again.
     */
    suspend fun fetchUserInfo() {
        val user = UserConfigMMKV.user ?: return
        // The same uid is sent as both the family user and the main user.
        val params = hashMapOf<String, Any?>("familyUserId" to user.uid, "mainUserId" to user.uid)
        // The family profile is parsed and applied to the user object before the basic info is
        // requested.
        user.updateInfo(getRequest("/family/getFmBasic", params).toParser(UserParser()).await())
        val basicInfo = fetchBasicInfo()
        // When the basic info request fails, tryAwait gives null, the body values keep their old
        // values, and null is still posted below.
        basicInfo?.let {
            user.weight = it.weight
            user.height = it.height
            user.m62 = it.m62
        }
        // The user is written back before the post, so the showBodyInfo call that the post
        // triggers reads the new values.
        UserConfigMMKV.user = user
        userBasicInfo.postValue(basicInfo)
    }

    suspend fun fetchBasicInfo(): UserBasicInfo? {
        val user = UserConfigMMKV.user ?: return null
        // tryAwait turns a failed request into null instead of throwing.
        return getRequest("/user/info/getBasic", hashMapOf("uid" to user.uid)).toParser(UserBasicInfoParser()).tryAwait()
    }

    override fun onImagesSelected(uris: List<Uri>, tag: String?) {
        val user = UserConfigMMKV.user ?: return
        // Only the first picked image is used; an empty list does nothing.
        val uri = uris.firstOrNull() ?: return
        rxLifeScope.execute({
            // Every pick is copied to the same avatar.jpg in the image cache, overwriting the
            // previous one.
            val file = File(GlobalVar.obtain().imgCachePath, "avatar.jpg")
            // The copy runs on the IO dispatcher, keeping file work off the main thread.
            withContext(Dispatchers.IO) { FileKit.copyFileFromUri(this@SetPersonalInfoActivity, uri, file) }
            val key = uploadAvatarFile(user, file.absolutePath)
            // The avatar address is built from the uploaded key; the last-step flag is false and
            // no next action is given, so saving the avatar does not move the flow on.
            savePersonalInfo(hashMapOf("avatar" to "https://media-bucket.storage.example/$key"), user, false, null)
            // Redraws the avatar from the stored user after the save.
            findViewById<AvatarView>(R.id.avatar).auto(UserConfigMMKV.user)
        }, null, { showProgressDialog(R.string.uploading) }, { dismissProgressDialog() })
    }
}
