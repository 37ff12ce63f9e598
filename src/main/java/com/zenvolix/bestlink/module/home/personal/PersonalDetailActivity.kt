/*
 * Shows the signed-in user's profile, family-member basics and body measurements, and lets the
 * user edit them. Three `EntranceAdapter` lists render rows whose values are read live from
 * `UserConfigMMKV.user`. Row taps open an input, picker or ruler dialog, and the confirmed value
 * is posted to the server. After a successful post the cached user is updated and the rows are
 * re-bound when `liveUser` emits. Avatar changes go from image picker to crop screen to an OSS
 * upload, then through the same profile-update request.
 */
package com.zenvolix.bestlink.module.home.personal

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.DatePickerDialog
import com.zenvolix.bestlink.basic.EditAndCropImageActivity
import com.zenvolix.bestlink.basic.InputIdCardNumDialog
import com.zenvolix.bestlink.basic.RulerDialog
import com.zenvolix.bestlink.entity.PersonalInfoEntrance
import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.entity.UserBasicInfo
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleService
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesBleService
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.oss.OssKit
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.changeTimeToStamp
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.newInputDialog
import com.zenvolix.bestlink.view.AvatarView
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.round
import com.jstudio.jkit.setCompoundDrawable
import com.kroegerama.imgpicker.BottomSheetImagePicker
import com.kroegerama.imgpicker.ButtonType

import java.util.Calendar

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.RuntimePermissions

import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

@RuntimePermissions
class PersonalDetailActivity : CommonActivity(), BottomSheetImagePicker.OnImagesSelectedListener {

    /**
     * `bindEvent` and `doExtra` dereference these lateinit adapters, so both must run only after
     * `initialize` has assigned them.
     */
    private lateinit var baseInfoAdapter: EntranceAdapter
    private lateinit var extraInfoAdapter: EntranceAdapter
    private lateinit var bodyInfoAdapter: EntranceAdapter

    /**
     * Entrance ids are the keys `getInfoById` switches on to pick the displayed value; click
     * handling matches on the string resource instead.
     */
    private val baseInfoEntrances = arrayListOf(
        PersonalInfoEntrance(1, R.string.nickname, null, true),
        PersonalInfoEntrance(2, R.string.gender, null, true),
        PersonalInfoEntrance(3, R.string.age, null, true),
    )

    private val extraInfoEntrances = arrayListOf(
        PersonalInfoEntrance(4, R.string.mobile_num, null, false),
        PersonalInfoEntrance(5, R.string.email, null, true),
        PersonalInfoEntrance(6, R.string.truth_name, null, true),
    )

    /**
     * Ids 8, 9 and 10 map to weight, height and the `m62` field in `getInfoById`; 10 reaches it
     * through the `else` branch.
     */
    private val bodyInfoEntrances = arrayListOf(
        PersonalInfoEntrance(8, R.string.weight, null, true),
        PersonalInfoEntrance(9, R.string.height, null, true),
        PersonalInfoEntrance(10, R.string.waist, null, true),
    )

    override fun setViewLayout() = R.layout.activity_personal_detail

    /**
     * init
     *
     */
    override fun initialize() {
        setStatusBarColor(R.attr.windowBg_2)
        // Clears the app bar background so the status-bar colour set above shows through the
        // header.
        findViewById<View>(R.id.appBar).setBackgroundColor(forColor(R.color.transparent))
        //basic
        baseInfoAdapter = EntranceAdapter(this, baseInfoEntrances)
        // Each list gets its own padding decoration and adapter; the three lists share only the
        // cached user they read from.
        findViewById<RecyclerView>(R.id.personalInfoRecyclerView).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.personalInfoRecyclerView).adapter = baseInfoAdapter
        //extra
        extraInfoAdapter = EntranceAdapter(this, extraInfoEntrances)
        findViewById<RecyclerView>(R.id.extraInfoRecyclerView).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.extraInfoRecyclerView).adapter = extraInfoAdapter
        //body
        bodyInfoAdapter = EntranceAdapter(this, bodyInfoEntrances)
        findViewById<RecyclerView>(R.id.bodyInfoRecyclerView).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.bodyInfoRecyclerView).adapter = bodyInfoAdapter
    }

    /**
     * bind event
     *
     */
    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        // Both the avatar and its overlay icon enter the same permission-checked picker flow.
        findViewById<AvatarView>(R.id.mainAccountAvatar).setOnClickListener {
            selectPhotoWithPermissionCheck()
        }
        findViewById<ImageView>(R.id.mainAvatarIcon).setOnClickListener {
            selectPhotoWithPermissionCheck()
        }

        // Rows are dispatched by their title resource rather than by position, so reordering the
        // entrance lists does not change which editor opens.
        baseInfoAdapter.setOnItemClickBlock { _, position, _ ->
            val data = baseInfoAdapter.getItem(position)
            // The user is read at tap time, so the dialog is pre-filled with the latest cached
            // values rather than those from when the list was built.
            val user = UserConfigMMKV.user
            when (data.name) {
                R.string.age -> editBirthday(user?.birthday)
                R.string.gender -> editGender(user?.sex)
                R.string.nickname -> editNickname(user?.nickName)
            }
        }

        extraInfoAdapter.setOnItemClickBlock { _, position, _ ->
            val data = extraInfoAdapter.getItem(position)
            val user = UserConfigMMKV.user
            when (data.name) {
                R.string.email -> {
                    // With no email on record the set-email screen opens directly with `false`;
                    // otherwise the user first confirms, and the screen opens with `true`.
                    if (user?.email.isNullOrEmpty()) {
                        SetEmailActivity.setOrChangeEmail(this, false)
                    } else {
                        newAlertDialog(R.string.change_email_or_not, {
                            SetEmailActivity.setOrChangeEmail(this, true)
                        })
                    }
                }
                R.string.identification -> {
                    editIdNum(user?.idCard)
                }
                R.string.truth_name -> {
                    editName(user?.userName)
                }
            }
        }

        bodyInfoAdapter.setOnItemClickBlock { _, position, _ ->
            val data = bodyInfoAdapter.getItem(position)
            when (data.name) {
                R.string.height -> editHeight()
                R.string.waist -> editWaist()
                R.string.weight -> editWeight()
            }
        }
    }

    /**
     * do extra
     *
     */
    override fun doExtra() {
        // Refreshes the user from the server once per screen start; the coroutine is tied to the
        // activity lifecycle.
        rxLifeScope.launch { fetchUserInfo() }
        // Every `liveUser` emission, including null, redraws the avatar and re-binds all rows so
        // `getInfoById` picks up the new values.
        UserConfigMMKV.liveUser.observe(this) { user ->
            if (user != null) {
                findViewById<AvatarView>(R.id.mainAccountAvatar).auto(user)
            } else {
                findViewById<AvatarView>(R.id.mainAccountAvatar).setImageResource(R.mipmap.img_default_avatar)
            }
            baseInfoAdapter.notifyItemRangeChanged(0, baseInfoAdapter.itemCount)
            extraInfoAdapter.notifyItemRangeChanged(0, extraInfoAdapter.itemCount)
            bodyInfoAdapter.notifyItemRangeChanged(0, bodyInfoAdapter.itemCount)
        }
    }

    //region 编辑基本资料

    /**
     * 编辑昵称
     *
     * @param defContent
     */
    private fun editNickname(defContent: String?) {
        // Nickname is limited to 30 characters and sent as typed, with no empty check, unlike
        // `editName`.
        newInputDialog(
            R.string.edit_nickname,
            R.string.input_nickname_here,
            { updatePersonalInfo("nickName", it.toString()) },
            yesRes = R.string.commit,
            defContent = defContent,
            maxLength = 30,
        )
    }

    /**
     * 编辑性别
     *
     * @param gender
     */
    private fun editGender(gender: Int?) {
        // With no gender cached the dialog is not shown at all.
        gender ?: return
        val dialog = EditGenderDialog()
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        dialog.defaultSelect = gender
        // The dialog's selected value is sent unchanged as the `sex` field.
        dialog.onConfirmBlock = { updatePersonalInfo("sex", it) }
        dialog.show(supportFragmentManager, null)
    }

    /**
     * 编辑生日
     *
     * @param birthday
     */
    private fun editBirthday(birthday: String?) {
        // The selectable range runs from the start date up to today, since `endDate` keeps the
        // current time.
        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        // `Calendar` months are zero-based, so `(1900, 1, 1)` is 1 February 1900 and the fallback
        // below is 1 February 1980.
        startDate.set(1900, 1, 1)
        val endDate = Calendar.getInstance()
        if (birthday != null) {
            // The stored birthday is parsed with the same `yyyy-MM-dd` pattern used when sending
            // the picked date back.
            selectedDate.timeInMillis = changeTimeToStamp(birthday, "yyyy-MM-dd")
        } else {
            selectedDate.set(1980, 1, 1)
        }
        DatePickerDialog.show(
            supportFragmentManager,
            selectedDate,
            startDate,
            endDate
        ) { updatePersonalInfo("birthday", TimeKit.toPatternString(it, "yyyy-MM-dd")) }
    }

    /**
     * 编辑姓名
     *
     * @param defContent
     */
    private fun editName(defContent: String?) {
        newInputDialog(
            R.string.modify_name,
            R.string.input_name_here,
            {
                // A blank or whitespace-only name is rejected with a toast; a valid name is sent
                // untrimmed.
                if (it.trim().isEmpty()) {
                    ToastKit.show(R.string.real_name_should_not_be_null)
                } else {
                    updatePersonalInfo("userName", it.toString())
                }
            },
            yesRes = R.string.commit,
            defContent = defContent,
            maxLength = 30,
        )
    }

    /**
     * 编辑身份证号
     *
     * @param idNum
     */
    private fun editIdNum(idNum: String?) {
        // A null ID number pre-fills the dialog with an empty string.
        InputIdCardNumDialog.show(
            supportFragmentManager,
            idNum.orEmpty()
        ) { updatePersonalInfo("idCard", it) }
    }

    /**
     * 编辑体重
     *
     */
    private fun editWeight() {
        // The lower bound is the smaller of 30 and the current weight, and the upper bound is the
        // larger of 200 and it. This keeps the current value inside the ruler range; for example,
        // weight 25 gives 25..200 and weight 220 gives 30..220.
        val user = UserConfigMMKV.user ?: return
        val defValue = min(30F, user.weight.toFloat())
        val maxValue = max(200F, user.weight.toFloat())
        RulerDialog.show(
            supportFragmentManager,
            forString(R.string.weight),
            forString(R.string.kilogram),
            defValue,
            maxValue,
            user.weight.toFloat()
        ) { updateBodyInfo("weight", it.toDouble()) }
    }

    /**
     * 编辑身高
     *
     */
    private fun editHeight() {
        val user = UserConfigMMKV.user ?: return
        // Same bounding as weight: height 180 gives 100..250, and height 90 gives 90..250.
        val defValue = min(100F, user.height.toFloat())
        val maxValue = max(250F, user.height.toFloat())
        RulerDialog.show(
            supportFragmentManager,
            forString(R.string.height),
            forString(R.string.cm),
            defValue,
            maxValue,
            user.height.toFloat()
        ) { updateBodyInfo("height", it.toDouble()) }
    }

    /**
     * 编辑腰围
     *
     */
    private fun editWaist() {
        val user = UserConfigMMKV.user ?: return
        // Waist is stored in the `m62` field; the range is 30..300, widened to include the current
        // value if it falls outside.
        val defValue = min(30F, user.m62.toFloat())
        val maxValue = max(300F, user.m62.toFloat())
        RulerDialog.show(
            supportFragmentManager,
            forString(R.string.waist),
            forString(R.string.cm),
            defValue,
            maxValue,
            user.m62.toFloat()
        ) { updateBodyInfo("m62", it.toDouble()) }
    }

    /**
     * 获取用户信息
     *
     */
    suspend fun fetchUserInfo() {
        // Does nothing without a cached user. The two requests run sequentially, and a failure in
        // either throws to the caller before anything is written back.
        val user = UserConfigMMKV.user ?: return
        //fetch family info
        val familyUserBody = hashMapOf<String, Any>()
        // The signed-in user is queried as both family member and main user, so this fetches their
        // own record.
        familyUserBody["familyUserId"] = user.uid
        familyUserBody["mainUserId"] = user.uid
        val userResp =
            RxHttp.getEncrypt("/family/getFmBasic").addAll(familyUserBody)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<User>() {})
                .await()
        // Merges the family-basic response into the cached user object before the body fields are
        // copied from the second request.
        user.updateInfo(userResp)
        //fetch user basic info
        val userInfoBody = hashMapOf<String, Any>()
        userInfoBody["uid"] = user.uid
        val userBasicInfoResp =
            RxHttp.getEncrypt("/user/info/getBasic").addAll(userInfoBody)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<UserBasicInfo>() {})
                .await()
        user.weight = userBasicInfoResp.weight
        user.height = userBasicInfoResp.height
        user.m62 = userBasicInfoResp.m62
        // Writes the merged user back to the cache; the target flag is true only when the server
        // returns exactly 1.
        UserConfigMMKV.user = user
        UserConfigMMKV.targetFlagSet = userBasicInfoResp.targetFlag == 1
    }

    /**
     * 修改个人资料
     *
     * @param key
     * @param value
     */
    private fun updatePersonalInfo(key: String, value: Any) {
        // Without a cached user the edit is silently dropped.
        val user = UserConfigMMKV.user ?: return
        // Server update, success toast, full refetch and the family broadcast run in one
        // coroutine, so a failed request skips all later steps; the progress dialog is always
        // dismissed in `onFinally`.
        rxLifeScope.execute({
            val familyUserBody = hashMapOf<String, Any>()
            familyUserBody[key] = value
            // `familyUserId` and `mainUserId` are both the signed-in uid, so only the user's own
            // record is edited.
            familyUserBody["familyUserId"] = user.uid
            familyUserBody["mainUserId"] = user.uid
            RxHttp.postEncryptJson("/family/updateFmBasic")
                .addAll(JsonKit.parseToJson(familyUserBody))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {})
                .await()
            ToastKit.show(R.string.modify_success)
            //重新获取信息
            fetchUserInfo()
            //发布更新，通知地方刷新相应资料
            UserConfigMMKV.getSelectedFamilyId()
                .takeIf { !it.isNullOrEmpty() }
                ?.run { UserConfigMMKV.liveSelectedFamilyId.postValue(this) }
        }, onError = null, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    //endregion


    //region 编辑体征数据

    /**
     * 修改体征数据
     *
     * @param key
     * @param value
     */
    private fun updateBodyInfo(key: String, value: Double) {
        // Body data goes to a different endpoint than `updatePersonalInfo`, keyed by `uid` only.
        val user = UserConfigMMKV.user ?: return
        // Unlike `updatePersonalInfo`, the cache is patched locally after the request succeeds
        // instead of refetching from the server.
        rxLifeScope.execute(onError = null, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        }, block = {
            val body = hashMapOf<String, Any>()
            body["uid"] = user.uid
            body[key] = value
            RxHttp.postEncryptJson("/user/info/updateBasic")
                .addAll(JsonKit.parseToJson(body))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {})
                .await()
            //本地数据保存
            when (key) {
                "height" -> user.height = value
                "weight" -> user.weight = value
                "m62" -> user.m62 = value
            }
            UserConfigMMKV.user = user
            UserConfigMMKV.targetFlagSet = true
            ToastKit.show(R.string.modify_success)
            //同步信息
            when (BaseService.liveConnectingDeviceState.value) {
                // The device sync runs only while the connection state equals 139. Only the first
                // bound series is checked in the order G, A, S; if none is bound, nothing is
                // synced.
                139 -> {
                    if (DeviceConfigMMKV.isGSeriesModelBound()) {
                        GSeriesBleService.syncPersonalInfoToDeviceService()
                    } else if (DeviceConfigMMKV.isASeriesModelBound()) {
                        ASeriesBleService.syncPersonalInfoToDeviceService()
                    } else if (DeviceConfigMMKV.isSSeriesModelBound()) {
                        SSeriesBleService.syncPersonalInfoToDeviceService()
                    }
                }
            }
        })
    }

    //endregion


    //region 编辑头像

    override fun onImagesSelected(uris: List<Uri>, tag: String?) {
        // Only the first selected image is cropped; an empty selection is ignored.
        if (uris.isEmpty()) {
            return
        }
        val intent = Intent(this, EditAndCropImageActivity::class.java)
        intent.data = uris[0]
        cropImageResult.launch(intent)
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * as the Activity Result API requires.
     */
    private val cropImageResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode != RESULT_OK) {
                return@registerForActivityResult
            }
            // The cropped file path is read from the `arg1` extra; without it the result is
            // dropped.
            val path = it.data?.getStringExtra("arg1") ?: return@registerForActivityResult
            LogKit.d(javaClass.simpleName, "path:${path}")
            uploadAvatar(path)
        }

    /**
     * 上传头像
     *
     * @param path
     */
    private fun uploadAvatar(path: String) {
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.execute({
            // The upload runs on the IO dispatcher, and its progress callback rewrites the
            // progress dialog text as a percentage, e.g. `42%`.
            val avatarUrl = withContext(Dispatchers.IO) {
                return@withContext OssKit.uploadFile(
                    OssKit.genAvatarFolder(user.uid),
                    OssKit.avatarName(user.uid, ".jpg"),
                    path
                ) {
                    setProgressDialogText("$it%")
                }
            }
            // A null or empty object key means the upload failed, so no profile update is sent.
            if (avatarUrl.isNullOrEmpty()) {
                ToastKit.show(R.string.upload_failed)
                return@execute
            }
            // The returned object key is prefixed with the bucket's base URL and saved through the
            // same update path as other profile fields.
            updatePersonalInfo("avatar", "https://media-bucket.storage.example/${avatarUrl}")
        }, onError = null, onStart = {
            showProgressDialog(R.string.uploading)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    //endregion


    //region 选择头像

    @NeedsPermission(Manifest.permission.CAMERA)
    fun selectPhoto() {
        // The file-provider authority is derived from the package name.
        BottomSheetImagePicker.Builder(packageName + ".fileProvider")
            .cameraButton(ButtonType.Tile)
            .galleryButton(ButtonType.Tile)
            .columnSize(R.dimen.columnSize)
            .singleSelectTitle(R.string.choose_photo)
            .emptyText(R.string.no_content_yet)
            .loadingText(R.string.loading)
            .show(supportFragmentManager)
    }

    /**
     * Confirming the rationale dialog sends the user to the app settings page rather than
     * re-requesting the permission.
     */
    @OnShowRationale(Manifest.permission.CAMERA)
    fun onShowRationale() {
        newAlertDialog(R.string.need_camera_permission, {
            IntentKit.toAppSettingPage(this)
        })
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    fun onPermissionDenied() {
        ToastKit.show(R.string.lack_of_needed_permission)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the PermissionsDispatcher dispatcher, which then calls
        // `selectPhoto`, `onPermissionDenied` or neither.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    //endregion

    companion object {

        /**
         * Binds each `PersonalInfoEntrance` to a row, reading its value from the cached user on
         * every bind rather than storing it in the entity.
         */
        class EntranceAdapter(context: Context, collection: MutableList<PersonalInfoEntrance>) :
            ListAdapter<PersonalInfoEntrance>(context, collection) {

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: PersonalInfoEntrance
            ) {
                // The label view is hidden when the entity has no label text, so rows without one
                // collapse that slot.
                holder.containerView?.findViewById<TextView>(R.id.entranceName)?.setText(entity.name)
                holder.containerView?.findViewById<TextView>(R.id.entranceLabel)?.text =
                    entity.labelContent
                holder.containerView?.findViewById<View>(R.id.entranceLabel)?.visibility =
                    if (entity.labelContent.isNullOrEmpty()) View.GONE else View.VISIBLE
                holder.containerView?.findViewById<TextView>(R.id.entranceDesc)?.text =
                    getInfoById(entity.id)
                // The right arrow is shown only for entries whose `hasSubMenu` flag is set.
                holder.containerView?.findViewById<TextView>(R.id.entranceDesc)
                    ?.setCompoundDrawable(null, null, if (entity.hasSubMenu) R.drawable.ic_arrow_right else null, null)
            }

            override fun setViewLayout(type: Int) = R.layout.item_rv_personal_info_entrance

            /**
             * get resp info by id
             *
             * @param id
             * @return
             */
            private fun getInfoById(id: Int): String {
                // Returns an empty string for every row when no user is cached.
                val user = UserConfigMMKV.user ?: return ""
                return when (id) {
                    1 -> user.nickName ?: ""
                    2 -> user.genderStr
                    // Zero means unset for age and for each measurement below and shows as blank.
                    // Otherwise the value gets a unit suffix; for example, a weight of 65.0 shows
                    // the rounded weight followed by the kilogram string.
                    3 -> if (user.age == 0) "" else "${user.age} ${forString(R.string.year_old)}"
                    4 -> user.phone ?: ""
                    5 -> user.email ?: ""
                    6 -> user.userName ?: ""
                    7 -> user.idCard ?: ""
                    8 -> if (user.weight == 0.0) "" else "${user.weight.round()} ${forString(R.string.kilogram)}"
                    9 -> if (user.height == 0.0) "" else "${user.height.round()} ${forString(R.string.cm)}"
                    else -> if (user.m62 == 0.0) "" else "${user.m62.round()} ${forString(R.string.cm)}"
                }
            }
        }

    }

}
