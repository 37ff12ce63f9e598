/*
 * Base activity that fixes the creation order. onCreate is final: it applies the language setting,
 * passes the saved state to a hook, sets the layout returned by setViewLayout, then calls
 * initialize, bindEvent and doExtra in that order, so subclasses fill in only the hooks. The
 * app-bar helpers write into whichever toolbar views the current layout contains.
 * showProgressDialog, setProgressDialogText and dismissProgressDialog all work on one lazily built
 * dialog per activity. Touch dispatch can hide the keyboard when a press starts.
 */
package com.zenvolix.bestlink.basic

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.LanguageKit
import com.zenvolix.bestlink.tools.forAttrColor
import com.google.android.material.appbar.MaterialToolbar
import com.jstudio.jkit.hideKeyboard
import com.jstudio.jkit.isViewBeingTouched
import com.jstudio.jkit.strRes
import com.jstudio.jkit.then
import com.jstudio.jkit.visible
import me.yokeyword.fragmentation.SupportActivity

abstract class CommonActivity : SupportActivity(), Toolbar.OnMenuItemClickListener, DialogInterface.OnDismissListener {

    abstract fun setViewLayout() : Int

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContentView, so the language setting is applied before any view of
        // the layout is inflated.
        LanguageKit.updateLanguageSetting(this)
        handleSavedInstanceState(savedInstanceState)
        val layoutRes = setViewLayout()
        // A value of 0 means no layout resource, so setContentView is skipped, but initialize,
        // bindEvent and doExtra still run.
        if(layoutRes != 0) {
            setContentView(layoutRes)
        }
        initialize()
        bindEvent()
        doExtra()
    }

    protected open fun handleSavedInstanceState(savedInstanceState: Bundle?) {

    }

    protected open fun initialize() {

    }

    protected open fun bindEvent() {

    }

    protected open fun doExtra() {

    }

    /**
     * Both title slots are set. findViewById returns null for an id the layout lacks, so a layout
     * with only one slot, or none, is left as it is.
     */
    fun setAppBarTitle(strId: Int) {
        findViewById<MaterialToolbar>(R.id.toolbar)?.setTitle(strId)
        findViewById<TextView>(R.id.appBarTitle)?.setText(strId)
    }

    fun setAppBarTitle(string: String) {
        findViewById<MaterialToolbar>(R.id.toolbar)?.title = string
        findViewById<TextView>(R.id.appBarTitle)?.text = string
    }

    /**
     * The plain right button and the collapsing one are both made visible and given the image, and
     * either one that is missing from the layout is skipped.
     */
    protected fun setAppBarOptionButton(imgResId: Int) {
        val appBarRightButton = findViewById<ImageView>(R.id.appBarRightButton)
        appBarRightButton?.run {
            visible()
            setImageResource(imgResId)
        }
        val collapseAppBarRightButton = findViewById<ImageView>(R.id.collapseAppBarRightButton)
        collapseAppBarRightButton?.run {
            visible()
            setImageResource(imgResId)
        }
    }

    /**
     * Returning false leaves the click unconsumed, and subclasses override this to handle toolbar
     * items.
     */
    open override fun onMenuItemClick(item: MenuItem): Boolean {
            return false
    }

    fun setStatusBarColor(attrId: Int) {
        window.statusBarColor = forAttrColor(attrId)
    }

    protected fun setBackgroundColor(attrId: Int) {
        window.decorView.setBackgroundColor(forAttrColor(attrId))
    }

    /**
     * A stringId of 0 shows no dialog at all.
     */
    open fun showProgressDialog(stringId: Int, cancelable: Boolean = false) {
        if (stringId != 0) showProgressDialog(strRes(stringId), cancelable)
    }

    /**
     * The update is posted to the UI thread, so it can be called from background work. If the
     * dialog does not exist yet, it is built here.
     */
    open fun setProgressDialogText(content: String) {
        runOnUiThread {
            progressDialog.findViewById<TextView>(R.id.progressText)?.text = content
        }
    }

    /**
     * Any exception from showing or filling the dialog is printed and swallowed, so the caller
     * continues either way.
     */
    open fun showProgressDialog(message: String, cancelable: Boolean = false) {
        try {
            progressDialog.setCancelable(cancelable)
            progressDialog.show()
            progressDialog.findViewById<TextView>(R.id.progressText)?.text = message
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only IllegalStateException is caught and printed.
     */
    open fun dismissProgressDialog() = try {
        progressDialog.isShowing.then(progressDialog.dismiss())
    } catch (e: IllegalStateException) {
        e.printStackTrace()
    }

    /**
     * The dialog is built on first use and reused for every later show. Touching outside cancels
     * it, and every dismissal is reported to this activity's onDismiss.
     */
    private val progressDialog by lazy {
        val progressDialogView = View.inflate(this, R.layout.dialog_loading_progress, null)

        Dialog(this, R.style.LoadingDialogTheme).also {
            it.setContentView(progressDialogView)
            it.setCanceledOnTouchOutside(true)
            it.setOnDismissListener(this)

            // The attributes are read, centered and then assigned back, because assigning them
            // back is what makes the window apply the new gravity.
            val attr = it.window?.attributes?.apply {
                gravity = Gravity.CENTER
            }
            it.window?.attributes = attr
        }
    }

    /**
     * This does nothing by default. Subclasses override it to react when the progress dialog
     * closes.
     */
    override fun onDismiss(dialog: DialogInterface?) { }

    /**
     * The view model is created lazily from this activity's viewModelStore, using the given
     * factory or, when it is null, the activity's default factory.
     */
    inline fun <reified VM: ViewModel> ComponentActivity.activityScopeViewModels(
            noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
    ): Lazy<VM> = ViewModelLazy(VM::class, { viewModelStore }, factoryProducer ?: { defaultViewModelProviderFactory })

    /**
     * Set this to false to stop dispatchTouchEvent from hiding the keyboard.
     */
    var autoHideKeyboard = true

    /**
     * Only ACTION_DOWN is checked, so the keyboard is hidden at most once per gesture. The event
     * always goes on to super, including when mv is null.
     */
    override fun dispatchTouchEvent(mv: MotionEvent?) : Boolean {
        mv?.let {
            if (autoHideKeyboard && it.action == MotionEvent.ACTION_DOWN && currentFocus.isViewBeingTouched(mv)) {
                hideKeyboard(this)
            }
            return super.dispatchTouchEvent(mv)
        }
        return super.dispatchTouchEvent(mv)
    }

}
