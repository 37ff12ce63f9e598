/*
 * Lets the user edit a family member's past medical history. On start it loads the member's saved
 * history as removable chips, then loads a catalog of known diseases as tappable chips. A catalog
 * tap or a typed name goes through addChipToSelectedGroup. That method records the entry either as
 * a disease duid or as a free-text other disease. Removing a chip drops its entry from whichever
 * list holds it. Commit posts both lists with the user ids and closes the screen, so the two lists
 * must stay in step with the selected chips.
 */
package com.zenvolix.bestlink.module.home.health

import android.animation.LayoutTransition
import android.view.View
import android.view.ViewGroup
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

class FamilyPastMedicalHisFragment : CommonFragment() {

    /**
     * Assigned only inside initMedicalChips and read only there, right after the load.
     */
    private lateinit var medicalHistory: MedicalHistory
    /**
     * Catalog from the page request, used for the input dialog's suggestions and to map a typed
     * name to its duid.
     */
    private val medicalList = mutableListOf<MedicalItem>()
    /**
     * Duids of selected chips that carry a tag, sent on commit as diseaseDuids.
     */
    private val medicalDUIDs = mutableListOf<String>()
    /**
     * Names of selected chips without a tag, sent on commit as otherDiseases.
     */
    private val otherMedicals = mutableListOf<String>()
    /**
     * Sent both in the history query and in the commit, so both work on the same history type.
     */
    private val medicalType = 1
    /**
     * Lazy, so the cast runs at first use inside a request block; a host other than
     * HealthDocumentActivity throws ClassCastException there.
     */
    private val familyUserId by lazy {
        (supportActivity as HealthDocumentActivity).familyUserId
    }

    /**
     * The shared health-document layout is reused, so its hint, add-chip label and section title
     * are replaced with family-history texts.
     */
    override fun initialize() {
        setAppBarTitle(R.string.family_medical_history)
        requireView().findViewById<TextView>(R.id.moduleHint).setText(R.string.family_medical_history_desc)
        requireView().findViewById<Chip>(R.id.chipAddMedical).setText(R.string.other_medical)
        requireView().findViewById<TextView>(R.id.chooseTitle).setText(R.string.choose_family_past_medical_history)
        initMedicalChips()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.chipAddMedical).setOnClickListener {
            // The confirmed text becomes a new chip with no tag, and addChipToSelectedGroup
            // decides whether it matches a catalog disease.
            newAutoInputDialog(R.string.medical_name, R.string.input_medical_name_hint, confirm = {
                addChipToSelectedGroup(createChip(it), isMyNewMedical = true)
            }, dataList = medicalList.map { it.name }, yesRes = R.string.commit)
        }
        requireView().findViewById<View>(R.id.commit).setOnClickListener {
            // With no stored user the tap does nothing.
            UserConfigMMKV.getUser()?.let { mainUser ->
                rxLifeScope.execute({
                    // The lists are sent as they stand at tap time, so they reflect every add and
                    // removal made so far.
                    val map = hashMapOf<String, Any?>(
                        "diseaseDuids" to medicalDUIDs,
                        "otherDiseases" to otherMedicals,
                        "type" to medicalType,
                        "mainUserId" to mainUser.uid,
                        "familyUserId" to familyUserId
                    )

                    // The response body is parsed as Any and never used; toast and pop follow the
                    // await, so they run only if the request returns normally.
                    RxHttp.postEncryptJson("/health/archives/disease/history/add")
                        .addAll(JsonKit.parseToJson(map))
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

    override fun setViewLayout() = R.layout.fragment_health_document_content

    private fun initMedicalChips() {
        UserConfigMMKV.getUser()?.let { mainUser ->
            rxLifeScope.execute({
                val diseaseQueryParams = hashMapOf<String, Any?>(
                    "type" to medicalType,
                    "familyUserId" to familyUserId,
                    "mainUserId" to mainUser.uid
                )
                // Network first, cache on failure; the key embeds the JSON of the query, so each
                // family member and type gets its own cache entry.
                medicalHistory =
                    RxHttp.getEncrypt("/health/archives/disease/history").setCacheMode(
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    ).setCacheKey(
                        "/health/archives/disease/history?json=${JsonKit.parseToJson(diseaseQueryParams)}"
                    ).addAll(diseaseQueryParams).addHeader("decrypt", "1")
                        .setDecoderEnabled(true).toParser(object : BodyDataParser<MedicalHistory>() {})
                        .async(this).await()

                // Saved catalog diseases get their duid as tag, so removing one of them later
                // edits medicalDUIDs.
                medicalHistory.diseases?.forEach {
                    val chip = Chip(requireView().findViewById<ChipGroup>(R.id.selectedChips).context).apply {
                        text = it.name
                        tag = it.duid
                    }
                    // With isMyOldMedical the method records nothing, so the caller adds the duid
                    // itself.
                    addChipToSelectedGroup(chip, isMyOldMedical = true)
                    medicalDUIDs.add(it.duid)
                }
                // Free-text entries get no tag, so their close action removes them from
                // otherMedicals by name.
                medicalHistory.otherDiseases?.forEach {
                    val chip = Chip(requireView().findViewById<ChipGroup>(R.id.selectedChips).context).apply {
                        text = it
                    }
                    addChipToSelectedGroup(chip, isMyOldMedical = true)
                    otherMedicals.add(it)
                }
                // Set only after the saved chips are in place, so the initial fill is not animated
                // but later adds and removals are.
                requireView().findViewById<ChipGroup>(R.id.selectedChips).layoutTransition = LayoutTransition()

                // One page of up to 100 items; diseases beyond that are not offered as chips.
                val medicalCatQueryParams = hashMapOf(
                    "pageSize" to 100
                )
                RxHttp.getEncrypt("/health/archives/selectDiseasePage").setCacheMode(
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).setCacheKey(
                    "/health/archives/selectDiseasePage?json=${JsonKit.parseToJson(medicalCatQueryParams)}"
                ).addAll(medicalCatQueryParams).addHeader("decrypt", "1").setDecoderEnabled(true)
                    .toParser(object : BodyArrayParser<MedicalItem>() {}).async(this).await().forEach {
                        val chip = Chip(requireView().findViewById<ChipGroup>(R.id.medicalChips).context)
                        medicalList.add(it)
                        chip.text = it.name
                        chip.tag = it.duid
                        chip.setChipBackgroundColorResource(R.color.color_chip_background)
                        chip.isCloseIconVisible = false
                        chip.isChipIconVisible = false
                        // Each tap adds a fresh copy through createChip, since a view can have
                        // only one parent; the catalog chip stays where it is.
                        chip.setOnClickListener { _ ->
                            addChipToSelectedGroup(createChip(chip), isMyNewMedical = true)
                        }
                        requireView().findViewById<ChipGroup>(R.id.medicalChips).addView(chip)
                    }
            }, {
                // A failure in either request shows an error and leaves the screen, so a
                // half-filled form is not kept.
                showErrorToast(R.string.content_error)
                pop()
            }, {
                showProgressDialog(R.string.loading)
            }, {
                dismissProgressDialog()
            })
        }
    }

    /**
     * Copies text and tag, so a copy of a catalog chip keeps its duid.
     */
    private fun createChip(oldChip: Chip): Chip {
        return Chip(requireView().findViewById<ChipGroup>(R.id.selectedChips).context).apply {
            text = oldChip.text
            tag = oldChip.tag
        }
    }

    /**
     * No tag is set; a duid is attached later only if the name matches a catalog item.
     */
    private fun createChip(text: CharSequence): Chip {
        return Chip(requireView().findViewById<ChipGroup>(R.id.selectedChips).context).apply {
            this.text = text
        }
    }

    /**
     * Rejects a chip whose text already appears in the selected group. For example, if "Diabetes"
     * is shown and the user types "Diabetes", only a toast appears and no list changes. It then
     * styles the chip, wires its close icon and inserts it.
     */
    private fun addChipToSelectedGroup(chip: Chip, isMyOldMedical: Boolean = false, isMyNewMedical: Boolean = false) {
        val selectedMedicalsName = requireView().findViewById<ViewGroup>(R.id.selectedChips).children
            .map { (it as Chip).text.toString() }
        if (selectedMedicalsName.contains(chip.text.toString())) {
            ToastKit.show(R.string.value_already_exist)
            return
        }
        // A new name matching a known disease is tagged with its duid; otherwise it counts as another disease
        if (isMyNewMedical && medicalList.isNotEmpty()) {
            // The first catalog item with an equal name wins; a catalog tap already carries that
            // duid, and the loop adds it to medicalDUIDs.
            for (i in medicalList.indices) {
                if (chip.text.toString() == medicalList[i].name) {
                    chip.tag = medicalList[i].duid
                    medicalDUIDs.add(medicalList[i].duid)
                    break
                }
            }
        }
        // The tag is still null only when no catalog name matched, so the typed text is recorded
        // as another disease.
        if (isMyNewMedical && chip.tag == null) {
            otherMedicals.add(chip.text.toString())
        }
        chip.apply {
            isCheckable = false
            isChipIconVisible = false
            isCloseIconVisible = true
            closeIcon = ResKit.drawable(this@FamilyPastMedicalHisFragment, R.drawable.ic_close)
            setCloseIconTintResource(R.color.theme)
            // Every call in this class passes one of the two flags, so chips added here take this
            // branch.
            if (isMyOldMedical || isMyNewMedical) {
                setOnCloseIconClickListener {
                    requireView().findViewById<ChipGroup>(R.id.selectedChips).removeView(this)
                    // The tag decides which list the entry lives in; remove drops only the first
                    // equal name or duid.
                    if ((it as Chip).tag == null) {
                        otherMedicals.remove(it.text.toString())
                    } else {
                        medicalDUIDs.remove(it.tag.toString())
                    }
                }
            } else {
                setOnCloseIconClickListener {
                    requireView().findViewById<ChipGroup>(R.id.selectedChips).removeView(this)
                }
            }

            setChipBackgroundColorResource(R.color.color_healthdoc_chip_bg)
            setTextColor(forColor(R.color.theme))
        }
        // Inserted at index 0, so the newest selection appears first.
        requireView().findViewById<ChipGroup>(R.id.selectedChips).addView(chip, 0)
    }
}
