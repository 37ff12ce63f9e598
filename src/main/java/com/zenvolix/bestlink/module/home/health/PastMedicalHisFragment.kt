/*
 * Edits the past medical history of a health record, as a fragment built from chips. On startup it
 * loads the saved diseases into the selected chip group, then loads a disease catalogue of up to
 * 100 entries as tappable chips. Selected chips are mirrored in two lists: catalogue diseases by
 * duid in medicalDUIDs, and free-text diseases by name in otherMedicals. Adding or removing a chip
 * keeps these lists in step, and commit posts both lists. Typed names can only be matched to
 * catalogue ids after the catalogue has loaded into medicalList.
 */
package com.zenvolix.bestlink.module.home.health

import android.animation.LayoutTransition
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.MedicalHistory
import com.zenvolix.bestlink.entity.MedicalItem
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.newAutoInputDialog
import com.zenvolix.bestlink.tools.showErrorToast
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ResKit
import com.jstudio.jkit.ToastKit
import rxhttp.async
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

/**
 * 健康档案-既往疾病史
 */
class PastMedicalHisFragment : CommonFragment() {

    /**
     * Sent as "type" both when loading and when committing, so one fragment class can serve
     * several kinds of history record.
     */
    @JvmField
    var medicalType = 0
    /**
     * Assigned only when the history request succeeds; it is not read anywhere else.
     */
    private lateinit var medicalHistory: MedicalHistory
    /**
     * Catalogue entries, filled only by the second load request; used to turn a typed name into a
     * duid and as the dialog's suggestion list.
     */
    private val medicalList = mutableListOf<MedicalItem>()
    /**
     * Holds a duid for each tagged chip in the selected group; the commit body reads it directly.
     */
    val medicalDUIDs = mutableListOf<String>()
    /**
     * Holds the text of each untagged chip, i.e. diseases not found in the catalogue.
     */
    val otherMedicals = mutableListOf<String>()
    /**
     * Evaluated on first use and casts the host, so it throws if the fragment sits in any other
     * activity.
     */
    val familyUserId by lazy { (supportActivity as HealthDocumentActivity).familyUserId }

    override fun initialize() {
        setAppBarTitle(R.string.past_medical_history)
        requireView().findViewById<TextView>(R.id.moduleHint).setText(R.string.past_medical_history_desc)
        requireView().findViewById<Chip>(R.id.chipAddMedical).setText(R.string.other_medical)
        requireView().findViewById<TextView>(R.id.chooseTitle).setText(R.string.choose_past_medical_history)
        initMedicalChips()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton)
            .setOnClickListener { supportActivity.onBackPressed() }

        // The typed name goes through the catalogue match in addChipToSelectedGroup, so choosing a
        // catalogue name from the suggestions still ends up stored as a duid.
        requireView().findViewById<View>(R.id.chipAddMedical).setOnClickListener {
            newAutoInputDialog(
                R.string.medical_name,
                R.string.input_medical_name_hint,
                { addChipToSelectedGroup(createChip(it), isMyNewMedical = true) },
                medicalList.map { it.name },
                yesRes = R.string.commit
            )
        }

        requireView().findViewById<View>(R.id.commit).setOnClickListener {
            // With no stored user, tapping commit does nothing.
            UserConfigMMKV.user?.let {user->
                rxLifeScope.execute({
                    val body = hashMapOf(
                        "diseaseDuids" to medicalDUIDs,
                        "otherDiseases" to otherMedicals,
                        "type" to medicalType,
                        "mainUserId" to user.uid,
                        "familyUserId" to familyUserId
                    )
                    // The parsed response is ignored; only success matters. The toast and pop run
                    // only after await returns without throwing.
                    RxHttp.postEncryptJson("/health/archives/disease/history/add")
                        .addAll(JsonKit.parseToJson(body))
                        .addHeader("decrypt", "1")
                        .setDecoderEnabled(true)
                        .toParser(object : BodyParser<Any>() {}).await()
                    ToastKit.show(R.string.commit_succeeded)
                    pop()
                }, null, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            }

        }
    }

    private fun initMedicalChips() {
        UserConfigMMKV.user?.let {user->
            rxLifeScope.execute({
                // The cache key embeds these params as JSON, so each type and family member caches
                // separately and the cache serves only when the network fails.
                val params = hashMapOf("type" to medicalType,"familyUserId" to familyUserId,"mainUserId" to user.uid)
                medicalHistory = RxHttp.getEncrypt("/health/archives/disease/history")
                    .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .setCacheKey("/health/archives/disease/history?json=" + JsonKit.parseToJson(params))
                    .addAll(params)
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyDataParser<MedicalHistory>() {}).async(this).await()
                // Saved diseases are passed as old entries, which addChipToSelectedGroup does not
                // register, so each duid is added to the list here instead.
                medicalHistory.diseases?.forEach {
                    val chip = Chip(requireView().findViewById<ChipGroup>(R.id.selectedChips).context)
                    chip.text = it.name
                    chip.tag = it.duid
                    addChipToSelectedGroup(chip, true)
                    medicalDUIDs.add(it.duid)
                }
                // Free-text diseases get no tag, so closing them removes them from otherMedicals.
                medicalHistory.otherDiseases?.forEach {
                    val chip = Chip(requireView().findViewById<ChipGroup>(R.id.selectedChips).context)
                    chip.text = it
                    addChipToSelectedGroup(chip, true)
                    otherMedicals.add(it)
                }
                // The transition is set after the saved chips are added, so only later additions
                // and removals animate.
                requireView().findViewById<ChipGroup>(R.id.selectedChips).layoutTransition =
                    LayoutTransition()


                // Only the first page of 100 is requested, so catalogue entries beyond that are
                // never offered.
                val dynamicParams = hashMapOf("pageSize" to 100)
                val list = RxHttp.getEncrypt("/health/archives/selectDiseasePage")
                    .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .setCacheKey("/health/archives/selectDiseasePage?json=${JsonKit.parseToJson(dynamicParams)}")
                    .addAll(dynamicParams)
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyArrayParser<MedicalItem>() {}).async(this).await()

                list.forEach {
                    val chip = Chip(requireView().findViewById<ChipGroup>(R.id.medicalChips).context)
                    medicalList.add(it)
                    chip.text = it.name
                    chip.tag = it.duid
                    chip.setChipBackgroundColorResource(R.color.color_chip_background)
                    chip.isCloseIconVisible = false
                    chip.isChipIconVisible = false
                    // Tapping adds a copy, so the catalogue chip stays in its own group. The copy
                    // keeps the duid tag, and the name match registers that duid.
                    chip.setOnClickListener {
                        addChipToSelectedGroup(createChip(chip), isMyNewMedical = true)
                    }
                    requireView().findViewById<ChipGroup>(R.id.medicalChips).addView(chip)
                }

            }, {
                // A failure in either request shows the error and closes the fragment.
                showErrorToast(R.string.content_error)
                pop()
            }, {//请求开始
                showProgressDialog(R.string.loading)
            }, {//请求结束
                dismissProgressDialog()
            })
        }

    }
    /**
     * Copies text and tag only; keeping the tag makes the close handler remove the duid rather
     * than a name.
     */
    private fun createChip(oldChip: Chip): Chip {
        val chip = Chip(requireView().findViewById<ChipGroup>(R.id.selectedChips).context)
        chip.text = oldChip.text
        chip.tag = oldChip.tag
        return chip
    }

    private fun createChip(content: CharSequence): Chip {
        val chip = Chip(requireView().findViewById<ChipGroup>(R.id.selectedChips).context)
        chip.text = content
        return chip
    }

    /**
     * isMyOldMedical marks chips already counted in the lists; isMyNewMedical makes this method
     * register the chip. Example: typing a catalogue name sets its duid as tag and adds it to
     * medicalDUIDs; typing a name not in medicalList leaves the tag null and adds the text to
     * otherMedicals.
     */
    private fun addChipToSelectedGroup(
        chip: Chip,
        isMyOldMedical: Boolean = false,
        isMyNewMedical: Boolean = false
    ) {
        // Duplicates are detected by displayed text, so a typed name equal to a selected catalogue
        // disease is rejected with a toast.
        if (requireView().findViewById<ChipGroup>(R.id.selectedChips).children.map { (it as Chip).text.toString() }
                .contains(chip.text.toString())) {
            ToastKit.show(R.string.value_already_exist)
            return
        }
        if (isMyNewMedical) {
            for (element in medicalList) {
                if (chip.text.toString() == element.name) {
                    chip.tag = element.duid
                    medicalDUIDs.add(element.duid)
                    break
                }
            }

            if (chip.tag == null) {
                otherMedicals.add(chip.text.toString())
            }
        }

        chip.setCheckable(false)
        chip.isChipIconVisible = false
        chip.isCloseIconVisible = true
        chip.setCloseIcon(ResKit.drawable(this, R.drawable.ic_close))
        chip.setCloseIconTintResource(R.color.theme)
        // The list entry is chosen by tag: a null tag means a free-text disease, otherwise the
        // duid is removed.
        if (isMyOldMedical || isMyNewMedical) {
            chip.setOnCloseIconClickListener {
                requireView().findViewById<ChipGroup>(R.id.selectedChips).removeView(chip)
                val chipA = it as Chip
                if(chipA.tag == null){
                    otherMedicals.remove(chipA.text)
                }else{
                    medicalDUIDs.remove(chipA.tag)
                }
            }
        } else {
            // With neither flag set, closing only removes the view and leaves both lists
            // unchanged.
            chip.setOnCloseIconClickListener { requireView().findViewById<ChipGroup>(R.id.selectedChips).removeView(chip) }
        }
        chip.setChipBackgroundColorResource(R.color.color_healthdoc_chip_bg)
        chip.setTextColor(forColor(R.color.theme))
        // Inserting at index 0 puts the newest chip first, so saved diseases appear in reverse of
        // their loaded order.
        requireView().findViewById<ChipGroup>(R.id.selectedChips).addView(chip, 0)
    }

    /**
     * The layout is shared with other health record sections, which is why initialize sets its
     * titles and hints.
     */
    override fun setViewLayout(): Int {
        return R.layout.fragment_health_document_content
    }
}
