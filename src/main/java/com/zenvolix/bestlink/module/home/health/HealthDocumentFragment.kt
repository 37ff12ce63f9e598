/*
 * Shows a list of three health-record categories for one user and opens the matching screen when a
 * row is tapped. initialize picks the app-bar title by comparing the host activity's familyUserId
 * with the stored user's uid, then builds the adapter from the fixed category list. bindEvent
 * wires clicks through that adapter, so it depends on initialize having run first. The nested
 * adapter only copies each entry's icon, title and description resources into its row.
 */
package com.zenvolix.bestlink.module.home.health

import android.content.Context

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.HealthDocTypeEntity
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import kotlinx.android.synthetic.main.fragment_health_document.*
import kotlinx.android.synthetic.main.item_rv_health_document_type.*

class HealthDocumentFragment : CommonFragment() {

    // Read on first use from the host activity; if the host is not a HealthDocumentActivity, the
    // cast throws.
    private val familyUserId by lazy {
        (supportActivity as HealthDocumentActivity).familyUserId
    }

    // Rows appear in this order, and click handling matches on the title resource rather than the
    // leading number.
    private val healthDocTypes =
        arrayListOf(
            HealthDocTypeEntity(
                1,
                R.drawable.ic_past_medical_history,
                R.string.past_medical_history,
                R.string.past_medical_history_desc
            ),
            HealthDocTypeEntity(
                2,
                R.drawable.ic_family_medical_history,
                R.string.family_medical_history,
                R.string.family_medical_history_desc
            ),
            HealthDocTypeEntity(
                3,
                R.drawable.ic_surgery_history,
                R.string.surgery_history,
                R.string.surgery_history_desc
            )
        )

    // Assigned in initialize; reading it before then throws.
    private lateinit var adapter: HealthDocumentAdapter

    override fun setViewLayout(): Int = R.layout.fragment_health_document
    override fun initialize() {
        // If no user is stored, the uid side is null, so the personal title shows only when
        // familyUserId is null as well.
        setAppBarTitle(
            if (familyUserId == UserConfigMMKV.user?.uid) {
                R.string.my_health_file
            } else {
                R.string.relatives_health_file
            }
        )
        adapter = HealthDocumentAdapter(supportActivity, healthDocTypes)
        healthDocumentList.adapter = adapter
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }

        // Example: tapping position 1 finds family_medical_history and starts
        // FamilyPastMedicalHisFragment; a title with no branch does nothing.
        adapter.setOnItemClickBlock { _, position, _ ->
            when (adapter.getItem(position).title) {
                R.string.family_medical_history -> {
                    start(FamilyPastMedicalHisFragment())
                }
                R.string.past_medical_history -> {
                    start(PastMedicalHisFragment())
                }
                R.string.surgery_history -> {
                    start(SurgeryHisFragment())
                }
            }
        }


    }

    companion object {
        class HealthDocumentAdapter(context: Context, collection: List<HealthDocTypeEntity>) :
            ListAdapter<HealthDocTypeEntity>(context, collection) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_health_document_type
            }

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: HealthDocTypeEntity
            ) {
                holder.healthDocImg.setImageResource(entity.imageId)
                holder.healDocTitle.setText(entity.title)
                holder.HealDocDesc.setText(entity.description)
            }
        }
    }
}
