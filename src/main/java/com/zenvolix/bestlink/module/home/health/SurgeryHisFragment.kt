/*
 * Loads a family member's saved surgery history and a catalogue of known surgeries, shows them as
 * chips, and posts the edited selection back. initSurgeryList first fetches the saved history into
 * the selected chip group and the two payload lists. It then fetches up to 100 catalogue entries
 * into a second group, where tapping a chip copies it into the selection. In the shown code,
 * addChipToSelectedGroup is the only place chips enter the selected group: it rejects duplicate
 * names, files new names as ids or free text, and wires close icons to undo that. The commit
 * button sends both lists as they stand at that moment.
 */
package com.zenvolix.bestlink.module.home.health

import android.animation.LayoutTransition
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.SurgeryHistory
import com.zenvolix.bestlink.entity.SurgeryItem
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

class SurgeryHisFragment : CommonFragment() {

    /**
     * Assigned only inside initSurgeryList's coroutine; any read before that request completes
     * would throw because it is lateinit.
     */
    private lateinit var surgeryHistory: SurgeryHistory

    /**
     * Catalogue entries, kept both to resolve typed names to duids and to feed the input dialog's
     * suggestions.
     */
    private val surgeryList = mutableListOf<SurgeryItem>()
    /**
     * Payload lists for commit: a selected chip with a tag contributes its duid here, and one
     * without a tag contributes its text to otherSurgeries.
     */
    internal val surgeryDUIDs = mutableListOf<String>()
    internal val otherSurgeries = mutableListOf<String>()

    /**
     * Cast on first access, so this fragment must be hosted by HealthDocumentActivity or the cast
     * throws.
     */
    internal val familyUserId by lazy {
        (supportActivity as HealthDocumentActivity).familyUserId
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_health_document_content
    }

    override fun initialize() {
        setAppBarTitle(R.string.surgery_history)
        requireView().findViewById<TextView>(R.id.moduleHint).setText(R.string.surgery_history_desc)
        requireView().findViewById<Chip>(R.id.chipAddMedical).setText(R.string.other_surgery)
        requireView().findViewById<TextView>(R.id.chooseTitle).setText(R.string.choose_surgery_history)
        initSurgeryList()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        requireView().findViewById<View>(R.id.chipAddMedical).setOnClickListener {
            // Typed text becomes an untagged chip, and addChipToSelectedGroup then decides by
            // exact name match whether it is a catalogue surgery or free text.
            newAutoInputDialog(R.string.surgery_history, R.string.input_surgery_name_hint, { text ->
                createChip(text.toString()).apply {
                    addChipToSelectedGroup(this, isMyNewSurgery = true)
                }
            }, surgeryList.map { it.name }, yesRes = R.string.commit)
        }
        requireView().findViewById<View>(R.id.commit).setOnClickListener {
            // Without a stored user nothing is sent and the screen stays open.
            val user = UserConfigMMKV.getUser() ?: return@setOnClickListener
            // The callbacks in order are the request block, the error handler (none here), start,
            // and finish, so the progress dialog wraps the whole request.
            rxLifeScope.execute({
                RxHttp.postEncryptJson("/health/archives/operation/history/add")
                    .addAll(JsonKit.parseToJson(hashMapOf("operationDuids" to surgeryDUIDs, "otherOperations" to otherSurgeries, "familyUserId" to familyUserId, "mainUserId" to user.uid)))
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

    private fun initSurgeryList() {
        rxLifeScope.execute({
            val map = hashMapOf("familyUserId" to familyUserId)
            // The cache mode tries the network and falls back to the cached copy only on failure.
            // The key embeds the query JSON, so each familyUserId gets its own cache entry.
            surgeryHistory = RxHttp.getEncrypt("/health/archives/operation/history")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setCacheKey("/health/archives/operation/history?json=${JsonKit.parseToJson(map)}")
                .addAll(map)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<SurgeryHistory>() {})
                .async(this)
                .await()

            // Saved chips keep their duid tag so closing them removes the right id. The
            // old-surgery path skips the name lookup, so the id is added here directly.
            surgeryHistory.operations?.forEach {
                val newChip = Chip(requireView().findViewById<ChipGroup>(R.id.selectedChips).context)
                newChip.text = it.name
                newChip.tag = it.duid
                addChipToSelectedGroup(newChip, isMyOldSurgery = true)
                surgeryDUIDs.add(it.duid)
            }

            surgeryHistory.otherOperations?.forEach {
                val newChip = Chip(requireView().findViewById<ChipGroup>(R.id.selectedChips).context)
                newChip.text = it
                addChipToSelectedGroup(newChip, isMyOldSurgery = true)
                otherSurgeries.add(it)
            }
            // The transition is set only after the saved chips are in place, so only later adds
            // and removals animate.
            requireView().findViewById<ChipGroup>(R.id.selectedChips).layoutTransition = LayoutTransition()

            // Only one page of at most 100 entries is requested, so later catalogue entries never
            // appear.
            val map1 = hashMapOf("pageSize" to 100)
            val surgeryList = RxHttp.getEncrypt("/health/archives/selectOperationPage")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setCacheKey("/health/archives/selectOperationPage?json=${JsonKit.parseToJson(map1)}")
                .addAll(map1)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyArrayParser<SurgeryItem>() {})
                .async(this)
                .await()

            surgeryList.forEach {
                val newChip = Chip(requireView().findViewById<ChipGroup>(R.id.medicalChips).context).apply {
                    // The qualified name is needed because the local surgeryList from the response
                    // shadows the field of the same name.
                    this@SurgeryHisFragment.surgeryList.add(it)
                    text = it.name
                    tag = it.duid
                    setChipBackgroundColorResource(R.color.color_chip_background)
                    isCloseIconVisible = false
                    isChipIconVisible = false
                    setOnClickListener {
                        // A copy is added instead of the catalogue chip itself, because a view can
                        // have only one parent and the catalogue chip must stay in its own group.
                        createChip(this).apply {
                            this@SurgeryHisFragment.addChipToSelectedGroup(this, isMyNewSurgery = true)
                        }
                    }
                }

                requireView().findViewById<ChipGroup>(R.id.medicalChips).addView(newChip)
            }
        }, {
            // A failure of either request shows an error and leaves the screen, so the user never
            // edits a half-loaded list.
            showErrorToast(R.string.content_error)
            pop()
        }, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * Copies the tag too, so a catalogue pick keeps its duid even before the name lookup runs.
     */
    private fun createChip(oldChip: Chip): Chip {
        val newChip = Chip(requireView().findViewById<ChipGroup>(R.id.selectedChips).context)
        newChip.text = oldChip.text
        newChip.tag = oldChip.tag
        return newChip
    }

    private fun createChip(text: CharSequence): Chip {
        val newChip = Chip(requireView().findViewById<ChipGroup>(R.id.selectedChips).context)
        newChip.text = text
        return newChip
    }

    private fun addChipToSelectedGroup(chip: Chip, isMyOldSurgery: Boolean = false, isMyNewSurgery: Boolean = false) {
        // Duplicates are judged by displayed text, so typing a name already selected from the
        // catalogue is rejected as well.
        val allSelectedChips = requireView().findViewById<ChipGroup>(R.id.selectedChips).children.map { (it as Chip).text.toString() }.toList()
        if (allSelectedChips.contains(chip.text.toString())) {
            ToastKit.show(R.string.value_already_exist)
            return
        }

        if (isMyNewSurgery) {
            // A name matching a listed surgery is submitted by its duid, anything else as free text
            for (item in surgeryList) {
                // The match is exact and case-sensitive: typing "appendectomy" when the catalogue
                // holds "Appendectomy" finds no match and is stored as free text.
                if (chip.text.toString() == item.name) {
                    chip.tag = item.duid
                    surgeryDUIDs.add(item.duid)
                    break
                }
            }

            // Only chips that are still untagged after the lookup count as free text, so a tagged
            // catalogue copy never lands here.
            if (chip.tag == null) {
                otherSurgeries.add(chip.text.toString())
            }
        }

        chip.apply {
            isCheckable = false
            isChipIconVisible = false
            isCloseIconVisible = true
            closeIcon = ResKit.drawable(this@SurgeryHisFragment, R.drawable.ic_close)
            setCloseIconTintResource(R.color.theme)
            if (isMyNewSurgery || isMyOldSurgery) {
                // Undoes the bookkeeping on removal, using the tag to tell which list the chip was
                // counted in.
                setOnCloseIconClickListener {
                    requireView().findViewById<ChipGroup>(R.id.selectedChips).removeView(chip)
                    val chip = it as Chip
                    if (chip.tag == null) {
                        otherSurgeries.remove(chip.text)
                    } else
                        surgeryDUIDs.remove(chip.tag)
                }
            } else {
                // These chips were never counted in either list, so only the view is removed.
                setOnCloseIconClickListener {
                    requireView().findViewById<ChipGroup>(R.id.selectedChips).removeView(chip)
                }
            }
            setChipBackgroundColorResource(R.color.color_healthdoc_chip_bg)
            setTextColor(forColor(R.color.theme))
        }

        // Index 0 places the newest chip first in the group.
        requireView().findViewById<ChipGroup>(R.id.selectedChips).addView(chip, 0)
    }
}
