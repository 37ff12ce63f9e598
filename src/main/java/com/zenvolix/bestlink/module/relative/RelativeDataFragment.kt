/*
 * Shows and edits a family member's basic profile as a list of eight rows. initialize reads the
 * member id from the arguments, attaches the inner adapter to the RecyclerView and loads the
 * profile with getFamilyBasicInfo, which stores it in relativeInfo and redraws every row. Tapping
 * an editable row opens a dialog whose confirm callback sends that one field through
 * updatePersonalInfo; after a successful post the profile is reloaded, so the rows refresh. The
 * adapter reads relativeInfo directly while binding, so rows stay blank until the first load
 * finishes.
 */
package com.zenvolix.bestlink.module.relative

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.DatePickerDialog
import com.zenvolix.bestlink.basic.RulerDialog
import com.zenvolix.bestlink.entity.PersonalInfoEntrance
import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.home.personal.EditGenderDialog
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.changeTimeToStamp
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newInputDialog
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.gone
import com.jstudio.jkit.isNullOrZero
import com.jstudio.jkit.parseToJson
import com.jstudio.jkit.round
import com.jstudio.jkit.toPatternString
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import java.util.Calendar
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class RelativeDataFragment : CommonFragment() {
    /**
     * Read once from the "arg1" argument. A missing value becomes empty, which makes initialize
     * pop the fragment before any request is made.
     */
    val familyUserId: String by lazy { arguments?.getString("arg1") ?: "" }

    /**
     * The numeric id (1–8) is what getInfoById switches on to choose the shown value, and the name
     * resource is what the click handler switches on. The last flag shows or hides the arrow, so
     * the mobile and email rows have no arrow and no click branch.
     */
    private val entrances = ArrayList<PersonalInfoEntrance>().apply {
        add(PersonalInfoEntrance(1, R.string.user_name, null, true))
        add(PersonalInfoEntrance(2, R.string.age, null, true))
        add(PersonalInfoEntrance(3, R.string.gender, null, true))
        add(PersonalInfoEntrance(4, R.string.weight, null, true))
        add(PersonalInfoEntrance(5, R.string.height, null, true))
        add(PersonalInfoEntrance(6, R.string.waist, null, true))
        add(PersonalInfoEntrance(7, R.string.mobile_num, null, false))
        add(PersonalInfoEntrance(8, R.string.email, null, false))
    }

    override fun setViewLayout(): Int = R.layout.fragment_relative_data

    override fun initialize() {
        setAppBarTitle(getString(R.string.relative_data))
        // The return must come before the adapter lines, because adapter stays uninitialised on
        // this path.
        if (familyUserId.isEmpty()) {
            pop(); return
        }
        adapter = RelativeInfoAdapter(supportActivity, entrances)
        requireView().findViewById<RecyclerView>(R.id.relativeInfoList).addPaddingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.relativeInfoList).adapter = adapter
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton)
            .setOnClickListener { supportActivity.onBackPressed() }
        // Name, age and gender are guarded here because their editors use relativeInfo with !!.
        // The weight, height and waist editors handle a null profile themselves by doing nothing.
        adapter.setOnItemClickBlock { _, position, _ ->
            val item = adapter.getItem(position)
            when (item.name) {
                R.string.user_name -> if (relativeInfo != null) editName(item.id)
                R.string.age -> relativeInfo?.let { editBirthday(item.id, it.birthday) }
                R.string.gender -> if (relativeInfo != null) editGender(item.id)
                R.string.weight -> editWeight(item.id)
                R.string.height -> editHeight(item.id)
                R.string.waist -> editWaist(item.id)
            }
        }
        // This runs last because the load ends by notifying adapter, which must already be
        // assigned.
        getFamilyBasicInfo()
    }

    /**
     * Null until the first getFamilyBasicInfo completes, then replaced whole on each reload.
     */
    var relativeInfo: User? = null
    lateinit var adapter: RelativeInfoAdapter

    private fun editName(functionId: Int) {
        val nickStr = relativeInfo!!.userName
        newInputDialog(
            R.string.modify_name,
            R.string.input_name_here,
            confirm = { inputStr ->
                updatePersonalInfo(functionId, KEY_NAME, inputStr.toString())
            },
            yesRes = R.string.commit,
            defContent = nickStr,
            maxLength = 11
        )
    }

    /**
     * The picker starts on the stored birthday parsed as yyyy-MM-dd, or on a fixed default date in
     * 1980 when none is stored. It allows dates from 1900 up to now, and the chosen date is sent
     * back in the same pattern.
     */
    private fun editBirthday(functionId: Int, birthday: String?) {
        val calendar = Calendar.getInstance()
        val minDate = Calendar.getInstance().apply { set(1900, 1, 1) }
        val maxDate = Calendar.getInstance()
        if (birthday != null) {
            calendar.timeInMillis =
                changeTimeToStamp(birthday, "yyyy-MM-dd")
        } else {
            calendar.set(1980, 1, 1)
        }
        DatePickerDialog.show(
            this.parentFragmentManager,
            calendar,
            minDate,
            maxDate
        ) { date ->
            updatePersonalInfo(functionId, KEY_BIRTHDAY, date.toPatternString("yyyy-MM-dd"))
        }
    }

    private fun editGender(functionId: Int) {
        val dialog = EditGenderDialog::class.java.newInstance().apply {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            // A null sex becomes -1 as the preselected value.
            defaultSelect = relativeInfo!!.sex ?: -1
            onConfirmBlock = { selected -> updatePersonalInfo(functionId, KEY_GENDER, selected) }
        }
        dialog.show(this.childFragmentManager, null)
    }

    private fun editWeight(functionId: Int) {
        relativeInfo?.run {
            // The ruler range is widened so that it always contains the current value. For
            // example, a weight of 25 gives 25..200, while 80 gives 30..200.
            val min = minOf(30f, weight.toFloat())
            val max = maxOf(200f, weight.toFloat())
            RulerDialog.show(
                this@RelativeDataFragment.parentFragmentManager,
                forString(R.string.weight), forString(R.string.kilogram),
                min, max, weight.toFloat()
            ) { float ->
                updatePersonalInfo(functionId, KEY_WEIGHT, float.toDouble())
            }
        }
    }

    private fun editHeight(functionId: Int) {
        relativeInfo?.run {
            val min = minOf(100f, height.toFloat())
            val max = maxOf(250f, height.toFloat())
            RulerDialog.show(
                this@RelativeDataFragment.parentFragmentManager,
                forString(R.string.height), forString(R.string.cm),
                min, max, height.toFloat()
            ) { float ->
                updatePersonalInfo(functionId, KEY_HEIGHT, float.toDouble())
            }
        }
    }

    private fun editWaist(functionId: Int) {
        relativeInfo?.run {
            // The waist is held in m62 and is sent back under KEY_WAIST, which is also "m62". The
            // range follows the same widening rule, with bounds of 30 and 300.
            val min = minOf(30f, m62.toFloat())
            val max = maxOf(300f, m62.toFloat())
            RulerDialog.show(
                this@RelativeDataFragment.parentFragmentManager,
                forString(R.string.waist), forString(R.string.cm),
                min, max, m62.toFloat()
            ) { float ->
                updatePersonalInfo(functionId, KEY_WAIST, float.toDouble())
            }
        }
    }

    /**
     * Returns without a request when no main user is stored. Otherwise it posts a body with only
     * the changed key, plus both user ids, while a progress dialog is shown from onStart until
     * onFinally.
     */
    private fun updatePersonalInfo(functionId: Int, key: String, newValue: Any) {
        val mainUser = UserConfigMMKV.getUser() ?: return
        execute(
            rxLifeScope,
            {
                val params = hashMapOf<String, Any?>(key to newValue).apply {
                    put("mainUserId", mainUser.uid)
                    // This id comes from the loaded profile, while the load itself uses
                    // familyUserId. The callers can only reach this point from dialogs opened
                    // after relativeInfo was set.
                    put("familyUserId", relativeInfo!!.uid)
                }
                RxHttp.postEncryptJson("/family/updateFmBasic").apply {
                    addAll(parseToJson(params))
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }
                    .toParser(object : BodyParser<Any>() {})
                    .await()
                // The toast and the reload run only after await returns, so a failed post leaves
                // the rows unchanged.
                ToastKit.show(R.string.modify_success)
                getFamilyBasicInfo()
            },
            null,
            onStart = {
                showProgressDialog(R.string.operating)
            },
            onFinally = {
                dismissProgressDialog()
            }
        )
    }

    /**
     * Also returns silently when no main user is stored. The request runs in rxLifeScope and
     * assigns the decoded User straight into relativeInfo.
     */
    fun getFamilyBasicInfo() {
        val mainUser = UserConfigMMKV.getUser() ?: return
        rxLifeScope.launch {
            val params = hashMapOf(
                "mainUserId" to mainUser.uid,
                "familyUserId" to familyUserId
            )
            relativeInfo = RxHttp.getEncrypt("/family/getFmBasic").apply {
                addAll(params)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
                .toParser(object : BodyDataParser<User>() {})
                .await()
            // Every row's text comes from relativeInfo, so the whole range is redrawn, not a
            // single item.
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
        }
    }

    inner class RelativeInfoAdapter(context: Context, collection: MutableList<PersonalInfoEntrance>) :
        ListAdapter<PersonalInfoEntrance>(context, collection) {

        /**
         * Missing or zero numeric values show as blank, and otherwise appear as the rounded value
         * followed by a unit. Age is blank when isNullOrZero holds. Id 8 and any unlisted id fall
         * through to the email.
         */
        private fun getInfoById(id: Int): String = when (id) {
            1 -> relativeInfo?.userName ?: ""
            2 -> if (relativeInfo?.age.isNullOrZero()) "" else "${relativeInfo?.age} ${forString(R.string.year_old)}"
            3 -> relativeInfo?.genderStr ?: ""
            4 -> if ((relativeInfo?.weight ?: 0.0) == 0.0) "" else "${relativeInfo?.weight.round()} ${forString(R.string.kilogram)}"
            5 -> if ((relativeInfo?.height ?: 0.0) == 0.0) "" else "${relativeInfo?.height.round()} ${forString(R.string.cm)}"
            6 -> if ((relativeInfo?.m62 ?: 0.0) == 0.0) "" else "${relativeInfo?.m62.round()} ${forString(R.string.cm)}"
            7 -> relativeInfo?.phone ?: ""
            else -> relativeInfo?.email ?: ""
        }

        override fun setViewLayout(type: Int): Int = R.layout.item_rv_function_entrance

        /**
         * Holders are reused, so the colour, the hidden icon, the name, the value and the arrow
         * visibility are all set again on every bind.
         */
        override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: PersonalInfoEntrance) {
            holder.containerView?.findViewById<TextView>(R.id.entranceDesc)!!
                .setTextColor(forAttrColor(context, R.attr.text_1))
            holder.containerView?.findViewById<View>(R.id.entranceIcon)!!.gone()
            holder.containerView?.findViewById<TextView>(R.id.entranceName)!!.setText(entity.name)
            holder.containerView?.findViewById<TextView>(R.id.entranceDesc)!!.text =
                getInfoById(entity.id)
            holder.containerView?.findViewById<View>(R.id.entranceArrow)!!.visibility =
                if (entity.hasSubMenu) View.VISIBLE else View.GONE
        }
    }

    companion object {
        /**
         * These are the field names used in the update body. Gender is sent as the dialog's
         * selected value, and the ruler fields are sent as Double.
         */
        private const val KEY_NAME = "userName"
        private const val KEY_BIRTHDAY = "birthday"
        private const val KEY_GENDER = "sex"
        private const val KEY_WEIGHT = "weight"
        private const val KEY_HEIGHT = "height"
        private const val KEY_WAIST = "m62"
    }
}
