package com.zenvolix.bestlink.basic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import me.yokeyword.fragmentation.SupportActivity

/**
 * Base dialog: inflates the subclass layout, then runs initialize, bindEvent and doExtra once the
 * view exists. Progress dialogs go to the host when it is a CommonActivity.
 */
abstract class CommonDialogFragment : DialogFragment() {

    protected abstract fun setViewLayout(): Int

    /** The host activity; null while the dialog is not attached. */
    val supportActivity: SupportActivity? get() = activity as? SupportActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The values and callbacks are handed to the instance that was shown, so one that the
        // system rebuilds from saved state (a rotation, a restored process) closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(setViewLayout(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialize()
        bindEvent()
        doExtra()
    }

    protected open fun initialize() {}

    protected open fun bindEvent() {}

    protected open fun doExtra() {}

    open fun showProgressDialog(@StringRes stringId: Int, cancelable: Boolean = false) =
        (activity as? CommonActivity)?.showProgressDialog(stringId, cancelable)

    open fun dismissProgressDialog() = (activity as? CommonActivity)?.dismissProgressDialog()
}
