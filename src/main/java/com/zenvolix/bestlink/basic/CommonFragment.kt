/*
 * Supplies a base fragment whose lazy initialization runs three overridable hooks, initialize,
 * bindEvent and doExtra, in that order, after the layout from setViewLayout has been inflated.
 * Helpers write titles and an option icon into app bar views that the layout may or may not
 * contain. Progress dialogs are passed on to the host activity when it is a CommonActivity. Two
 * Lazy builders give ViewModels scoped either to the host activity or to a chosen store owner.
 */
package com.zenvolix.bestlink.basic

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.zenvolix.bestlink.R
import com.google.android.material.appbar.MaterialToolbar
import com.jstudio.jkit.visible
import me.yokeyword.fragmentation.SupportActivity
import me.yokeyword.fragmentation.SupportFragment

abstract class CommonFragment : SupportFragment(), Toolbar.OnMenuItemClickListener,
    DialogInterface.OnDismissListener {

    protected abstract fun setViewLayout(): Int
    val supportActivity: SupportActivity get() = _mActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val resource = setViewLayout()
        // a layout id of 0 means the subclass supplies no layout
        return if (resource != 0) inflater.inflate(resource, container, false)
        else super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The activity is checked again after initialize and after bindEvent, so a hook that finishes
     * the activity stops the hooks after it from running.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        initialize()
        if (supportActivity.isFinishing || supportActivity.isDestroyed) {
            return
        }
        bindEvent()
        if (supportActivity.isFinishing || supportActivity.isDestroyed) {
            return
        }
        doExtra()
    }

    protected open fun initialize() {}

    protected open fun bindEvent() {}

    protected open fun doExtra() {}

    /**
     * Does nothing by default; subclasses override it to react when a dialog is dismissed.
     */
    override fun onDismiss(dialog: DialogInterface?) {
    }

    /**
     * Sets the text on both the toolbar and the appBarTitle view. Any view that is missing is
     * skipped, and nothing happens while view is null.
     */
    protected fun setAppBarTitle(@StringRes strId: Int) {
        (view?.findViewById<MaterialToolbar>(R.id.toolbar))?.setTitle(strId)
        view?.findViewById<TextView>(R.id.appBarTitle)?.setText(strId)
    }

    protected fun setAppBarTitle(string: String) {
        (view?.findViewById<MaterialToolbar>(R.id.toolbar))?.title = string
        view?.findViewById<TextView>(R.id.appBarTitle)?.text = string
    }

    /**
     * Shows the same icon on both right buttons, so it is visible whether or not the bar is
     * collapsed.
     */
    protected fun setAppBarOptionButton(@DrawableRes imgResId: Int) {
        view?.findViewById<ImageView>(R.id.appBarRightButton)?.let {
            it.visible()
            it.setImageResource(imgResId)
        }
        view?.findViewById<ImageView>(R.id.collapseAppBarRightButton)?.let {
            it.visible()
            it.setImageResource(imgResId)
        }
    }

    /**
     * Returning false reports the item as not handled.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return false
    }

    /**
     * The store is looked up only when the Lazy is first read, so requireActivity throws if that
     * happens while the fragment is detached. All fragments of one activity get the same instance
     * for a given VM class.
     */
    inline fun <reified VM : ViewModel> Fragment.activityScopeViewModels(
        noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
    ): Lazy<VM> {
        val factoryPromise = factoryProducer ?: {
            defaultViewModelProviderFactory
        }

        return ViewModelLazy(VM::class, { requireActivity().viewModelStore }, factoryPromise)
    }

    /**
     * The default owner is the receiver fragment itself, so the ViewModel lives and dies with that
     * fragment.
     */
    inline fun <reified VM : ViewModel> Fragment.fragmentScopeViewModels(
        noinline ownerProducer: () -> ViewModelStoreOwner = { this },
        noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
    ): Lazy<VM> {
        val factoryPromise = factoryProducer ?: {
            defaultViewModelProviderFactory
        }

        return ViewModelLazy(VM::class, { ownerProducer().viewModelStore }, factoryPromise)
    }

    /**
     * These return null and do nothing when the host is not a CommonActivity.
     */
    open fun setProgressDialogText(content: String) =
        (activity as? CommonActivity)?.setProgressDialogText(content)

    open fun showProgressDialog(@StringRes stringId: Int, cancelable: Boolean = false) =
        (activity as? CommonActivity)?.showProgressDialog(stringId, cancelable)

    open fun showProgressDialog(message: String, cancelable: Boolean = false) =
        (activity as? CommonActivity)?.showProgressDialog(message, cancelable)

    open fun dismissProgressDialog() =
        (activity as? CommonActivity)?.dismissProgressDialog()
}
