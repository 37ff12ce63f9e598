/*
 * Lets the user pick or type a relationship alias and hands it back to the caller as a fragment
 * result. Tapping a list item copies its relationShip into the edit field, and a text watcher
 * enables commit only while the field has text. Commit checks again for empty text, then returns
 * the text with RESULT_OK and pops. initialize must run before bindEvent, because bindEvent reads
 * the lateinit adapter.
 */
package com.zenvolix.bestlink.module.relative

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.jstudio.jkit.ToastKit

class PickRelationFragment: CommonFragment() {

    override fun setViewLayout(): Int = R.layout.fragment_set_relation

    /**
     * Set in initialize and used in bindEvent, so calling bindEvent first would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: SetRelativeRelationFragment.Companion.RelationshipAdapter

    override fun initialize() {
        setAppBarTitle(R.string.set_relation_alias)
        requireView().findViewById<TextView>(R.id.commit).setText(R.string.confirm)
        adapter = SetRelativeRelationFragment.Companion.RelationshipAdapter((supportActivity))
        requireView().findViewById<RecyclerView>(R.id.aliasList).adapter = adapter
        requireView().findViewById<TextView>(R.id.relationShipEditText).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val commitButton = requireView().findViewById<TextView>(R.id.commit)
                // Also fires on the setText from item taps, so picking an item enables commit, and
                // clearing the field disables it again.
                commitButton.isEnabled = !s.isNullOrEmpty()
            }

        })
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        adapter.setOnItemClickBlock { _, position, _ ->
            val data = adapter.getItem(position)
            val relationShipEditText = requireView().findViewById<EditText>(R.id.relationShipEditText)
            relationShipEditText.setText(data.relationShip)
        }
        val commit = requireView().findViewById<View>(R.id.commit)
        commit.setOnClickListener {
            val content = requireView().findViewById<EditText>(R.id.relationShipEditText).text
            // The watcher only runs after a change, so the button's first state comes from the
            // layout; this guard covers a click on an empty field.
            if (content.isNullOrEmpty()) {
                ToastKit.show(R.string.choose_relation_before_committing)
                return@setOnClickListener
            }
            // The caller reads the alias as a String under key "arg1".
            setFragmentResult(Activity.RESULT_OK, bundleOf(
                "arg1" to content.toString()
            ))
            pop()
        }
    }
}
