/*
 * Lets the user choose or type the name used for a family member and saves it to the server.
 * initialize leaves at once when no family user id was passed; otherwise it builds the adapter
 * over the fixed list of preset relationships. bindEvent only wires listeners when that adapter
 * exists. Tapping a preset copies it into the edit text, whose contents enable or disable the
 * commit button. Commit posts the name, calls Repository.updateRelative, returns RESULT_OK and
 * pops the fragment.
 */
package com.zenvolix.bestlink.module.relative

import android.app.Activity.RESULT_OK
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.database.Repository
import com.zenvolix.bestlink.entity.RelativeRelationship
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class SetRelativeRelationFragment : CommonFragment() {
    companion object {
        /**
         * Shared by every adapter instance; each label is resolved through forString once, when
         * the companion object is first initialized.
         */
        val relationArray = arrayListOf(
            RelativeRelationship(forString(R.string.grandfather)),
            RelativeRelationship(forString(R.string.grandmother)),
            RelativeRelationship(forString(R.string.father)),
            RelativeRelationship(forString(R.string.mother)),
            RelativeRelationship(forString(R.string.grandpa)),
            RelativeRelationship(forString(R.string.grandma)),
            RelativeRelationship(forString(R.string.son)),
            RelativeRelationship(forString(R.string.daughter)),
            RelativeRelationship(forString(R.string.uncle_a)),
            RelativeRelationship(forString(R.string.aunt_a)),
            RelativeRelationship(forString(R.string.aunt_b)),
            RelativeRelationship(forString(R.string.antie)),
            RelativeRelationship(forString(R.string.uncle_b)),
            RelativeRelationship(forString(R.string.father_in_law)),
            RelativeRelationship(forString(R.string.mother_in_law)),
        )

        /**
         * Always lists relationArray; fillContent puts each entry's relationShip text into the
         * relationCalling view of item_rv_relationship.
         */
        class RelationshipAdapter(context: Context) :
            ListAdapter<RelativeRelationship>(context, relationArray) {

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: RelativeRelationship) {
                holder.containerView!!.findViewById<TextView>(R.id.relationCalling).text = entity.relationShip
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_relationship
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_set_relation
    }

    /**
     * Read from argument "arg1" on first access; it identifies the relative whose relation is
     * updated.
     */
    private val familyUserId by lazy { arguments?.getString("arg1") }

    /**
     * Taken from "arg2" and used only to prefill the edit text in doExtra.
     */
    private val nickName by lazy { arguments?.getString("arg2") }

    private lateinit var adapter: RelationshipAdapter

    override fun initialize() {
        setAppBarTitle(R.string.set_relation_alias)

        // With no target relative there is nothing to update, so the fragment pops before the
        // adapter is assigned.
        if (familyUserId.isNullOrEmpty()) {
            pop()
            return
        }

        adapter = RelationshipAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.aliasList).also { rv ->
            rv.adapter = adapter
        }
    }

    override fun bindEvent() {
        // Covers the early pop in initialize: touching the unassigned lateinit adapter would
        // throw.
        if (!::adapter.isInitialized) return
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }

        // Choosing a preset replaces the typed text, which fires afterTextChanged and so enables
        // commit.
        adapter.setOnItemClickBlock { _, position, _ ->
            adapter.getItem(position).let {
                requireView().findViewById<EditText>(R.id.relationShipEditText).setText(it.relationShip)
            }
        }

        requireView().findViewById<TextView>(R.id.relationShipEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                // Commit is enabled only while the field holds text; clearing it, for example,
                // disables the button.
                requireView().findViewById<TextView>(R.id.commit).isEnabled = !p0.isNullOrEmpty()
            }
        })

        requireView().findViewById<TextView>(R.id.commit).setOnClickListener {
            setRelationshipForRelative()
        }
    }

    override fun doExtra() {
        requireView().findViewById<EditText>(R.id.relationShipEditText).setText(nickName)
    }

    private fun setRelationshipForRelative() {
        // Does nothing when no user is stored, since mainUserId would be missing.
        val me = UserConfigMMKV.user ?: return
        val relation =
            requireView().findViewById<EditText>(R.id.relationShipEditText).text.toString()
        // Checked again here, independent of the button's enabled state.
        if (relation.isEmpty()) {
            ToastKit.show(R.string.choose_relation_before_committing)
            return
        }
        rxLifeScope.execute({
            // The same text is sent as both nickName and relation, and orders is always 0.
            val params = hashMapOf<String, Any?>(
                "nickName" to relation,
                "relation" to relation,
                "mainUserId" to me.uid,
                "orders" to 0,
                "familyUserId" to this@SetRelativeRelationFragment.familyUserId
            )

            // The params map is converted to JSON and added to the body; await suspends until the
            // reply is parsed, and the body is not used.
            RxHttp.postEncryptJson("/family/updateFmRelation")
                .addAll(JsonKit.parseToJson(params))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {}).await()

            // Reached only after await returns without throwing, so a failed request never reports
            // success or pops.
            ToastKit.show(R.string.modify_success)
            Repository.updateRelative()
            setFragmentResult(RESULT_OK, null)
            pop()
        }, null, {
            // The progress dialog shown in this block is closed by the final block.
            showProgressDialog(getString(R.string.operating))
        }, {
            dismissProgressDialog()
        })
    }
}
