// Stand-in for com.jstudio.jkit.adapter (the author's private kit, served by no registry): BaseRecyclerAdapter and ListAdapter.
package com.jstudio.jkit.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

/**
 * A RecyclerView adapter over a collection of type [C] with items [T]: rows are inflated from
 * [setViewLayout] for their view type and filled by [fillContent]; a tap on a row calls the item
 * click block with (row view, position, view type).
 */
abstract class BaseRecyclerAdapter<C, T>(var collection: C?) : RecyclerView.Adapter<BaseRecyclerAdapter.Holder>() {

    var onItemClickBlock: ((View, Int, Int) -> Unit)? = null
        @JvmName("assignOnItemClickBlock") set

    fun setOnItemClickBlock(block: (View, Int, Int) -> Unit) {
        onItemClickBlock = block
    }

    abstract fun setViewLayout(type: Int): Int

    abstract fun getItem(position: Int): T

    abstract fun fillContent(holder: Holder, position: Int, entity: T)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(setViewLayout(viewType), parent, false), viewType)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.itemView.setOnClickListener { v ->
            val at = holder.bindingAdapterPosition
            if (at != RecyclerView.NO_POSITION) onItemClickBlock?.invoke(v, at, holder.itemViewType)
        }
        fillContent(holder, position, getItem(position))
    }

    open class Holder(override val containerView: View, viewType: Int) : RecyclerView.ViewHolder(containerView), LayoutContainer
}

/** A [BaseRecyclerAdapter] over a mutable list, with the usual list edits (each refreshes the rows). */
abstract class ListAdapter<T>(val context: Context, collection: List<T>? = null) :
    BaseRecyclerAdapter<MutableList<T>, T>(collection?.toArrayList()) {

    @JvmName("collectionOrNull")
    fun getCollection() = collection

    override fun getItem(position: Int): T = collection!![position]

    override fun getItemCount() = collection?.size ?: 0

    fun setData(data: List<T>?) {
        collection = data?.toArrayList()
        notifyDataSetChanged()
    }

    fun addData(item: T) = edit { add(item) }

    fun addData(data: List<T>) = edit { addAll(data) }

    fun addData(index: Int, data: List<T>) = edit { addAll(index, data) }

    fun removeData(item: T) = edit { remove(item) }

    fun removeData(position: Int) = edit { removeAt(position) }

    fun clearData() = edit { clear() }

    private fun edit(change: MutableList<T>.() -> Unit) {
        (collection ?: ArrayList<T>().also { collection = it }).change()
        notifyDataSetChanged()
    }
}

/** The list itself when it is an ArrayList (callers keep sharing it), else a copy that can be edited. */
@Suppress("UNCHECKED_CAST")
private fun <T> List<T>.toArrayList(): MutableList<T> = this as? ArrayList<T> ?: ArrayList(this)
