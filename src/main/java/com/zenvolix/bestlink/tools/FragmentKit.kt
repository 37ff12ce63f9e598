/*
 * Builds fragments and shows the app's dialogs through extension helpers on activities, fragments
 * and dialog fragments. The generic builders create an instance by reflection and attach a Bundle
 * of arguments. The dialog helpers construct AlertDialog, InputDialogFragment, AutoInputDialog or
 * ListDialog, apply the frameless DialogFragmentTheme style and show the dialog at once. Each
 * returns the dialog it showed.
 */
package com.zenvolix.bestlink.tools

import android.text.Editable
import android.text.InputType
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment.STYLE_NO_FRAME
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.AlertDialog
import com.zenvolix.bestlink.basic.AutoInputDialog
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonDialogFragment
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.InputDialogFragment
import com.zenvolix.bestlink.basic.ListDialog

/**
 * Needs a public no-argument constructor, because newInstance throws otherwise. With no pairs,
 * arguments stays unset rather than holding an empty Bundle.
 */
inline fun <reified T : CommonFragment> newFragment(vararg args: Pair<String, Any?>): T {
    val fragment = T::class.java.newInstance()
    if (args.isNotEmpty()) {
        // bundleOf throws IllegalArgumentException for value types a Bundle cannot hold.
        fragment.arguments = bundleOf(*args)
    }
    return fragment
}

/**
 * Does the same as newFragment, then applies the frameless theme. The caller must show the result,
 * which setStyle requires to happen after this call.
 */
inline fun <reified T : CommonDialogFragment> newDialogFragment(vararg args: Pair<String, Any?>): T {
    val fragment = T::class.java.newInstance()
    if (args.isNotEmpty()) {
        fragment.arguments = bundleOf(*args)
    }
    fragment.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
    return fragment
}

/**
 * An activity shows through supportFragmentManager, tagged with the activity's simple class name.
 * Repeated calls from one activity share that tag, so findFragmentByTag returns only one of the
 * dialogs.
 */
fun CommonActivity.newAlertDialog(
    @StringRes messageRes: Int,
    confirm: () -> Unit = {},
    cancel: () -> Unit = {},
    @StringRes yesRes: Int = R.string.confirm,
    @StringRes noRes: Int = R.string.cancel,
): CommonDialogFragment = AlertDialog(messageRes, yesRes, noRes, confirm, cancel).apply {
    setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
}.also { it.show(supportFragmentManager, this.javaClass.simpleName) }


/**
 * A fragment shows the dialog in its parent's manager, making it a sibling of the fragment rather
 * than a child of it.
 */
fun CommonFragment.newAlertDialog(
    @StringRes messageRes: Int,
    confirm: () -> Unit = {},
    cancel: () -> Unit = {},
    @StringRes yesRes: Int = R.string.confirm,
    @StringRes noRes: Int = R.string.cancel,
): CommonDialogFragment = AlertDialog(messageRes, yesRes, noRes, confirm, cancel).apply {
    setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
}.also { it.show(parentFragmentManager, this.javaClass.simpleName) }


/**
 * Behaves like the fragment version; the receiving dialog's parent manager hosts the new alert.
 */
fun CommonDialogFragment.newAlertDialog(
    @StringRes messageRes: Int,
    confirm: () -> Unit = {},
    cancel: () -> Unit = {},
    @StringRes yesRes: Int = R.string.confirm,
    @StringRes noRes: Int = R.string.cancel,
): CommonDialogFragment = AlertDialog(messageRes, yesRes, noRes, confirm, cancel).apply {
    setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
}.also { it.show(parentFragmentManager, this.javaClass.simpleName) }


/**
 * Unlike newAlertDialog, the callbacks are assigned to the dialog after construction instead of
 * passed in. defContent may be null here and in the fragment version.
 */
fun CommonActivity.newInputDialog(
    messageRes: Int,
    hintRes: Int,
    confirm: (Editable) -> Unit = {},
    cancel: () -> Unit = {},
    @StringRes yesRes: Int = R.string.confirm,
    @StringRes noRes: Int = R.string.cancel,
    defContent: String? = "",
    maxLength: Int = 30,
    inputType: Int = InputType.TYPE_CLASS_TEXT,
): CommonDialogFragment = InputDialogFragment(
    messageRes,
    hintRes,
    defContent,
    yesRes,
    noRes,
    maxLength,
    inputType
).apply {
    setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
    // Inside apply, this is the new dialog, so the tag is taken from the calling activity through
    // the labeled receiver.
    show(supportFragmentManager, this@newInputDialog.javaClass.simpleName)
    // show() commits its transaction asynchronously, so these blocks are set before the dialog's
    // views are created.
    confirmBlock = confirm
    cancelBlock = cancel
}


fun CommonFragment.newInputDialog(
    messageRes: Int,
    hintRes: Int,
    confirm: (Editable) -> Unit = {},
    cancel: () -> Unit = {},
    @StringRes yesRes: Int = R.string.confirm,
    @StringRes noRes: Int = R.string.cancel,
    defContent: String? = "",
    maxLength: Int = 30,
    inputType: Int = InputType.TYPE_CLASS_TEXT,
): CommonDialogFragment = InputDialogFragment(
    messageRes,
    hintRes,
    defContent,
    yesRes,
    noRes,
    maxLength,
    inputType
).apply {
    setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
    // The labeled receiver is required: the new dialog's own parentFragmentManager would throw,
    // because it is not yet attached.
    show(this@newInputDialog.parentFragmentManager, this@newInputDialog.javaClass.simpleName)
    confirmBlock = confirm
    cancelBlock = cancel
}

/**
 * Differs from the other overloads only in taking a non-null defContent.
 */
fun CommonDialogFragment.newInputDialog(
    messageRes: Int,
    hintRes: Int,
    confirm: (Editable) -> Unit = {},
    cancel: () -> Unit = {},
    @StringRes yesRes: Int = R.string.confirm,
    @StringRes noRes: Int = R.string.cancel,
    defContent: String = "",
    maxLength: Int = 30,
    inputType: Int = InputType.TYPE_CLASS_TEXT,
): CommonDialogFragment = InputDialogFragment(
    messageRes,
    hintRes,
    defContent,
    yesRes,
    noRes,
    maxLength,
    inputType
).apply {
    setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
    show(this@newInputDialog.parentFragmentManager, this@newInputDialog.javaClass.simpleName)
    confirmBlock = confirm
    cancelBlock = cancel
}


/**
 * Exists only for CommonFragment callers. dataList goes to AutoInputDialog along with the usual
 * input settings.
 */
fun CommonFragment.newAutoInputDialog(
    messageRes: Int,
    hintRes: Int,
    confirm: (Editable) -> Unit = {},
    dataList: List<String>,
    cancel: () -> Unit = {},
    @StringRes yesRes: Int = R.string.confirm,
    @StringRes noRes: Int = R.string.cancel,
    defContent: String? = "",
    maxLength: Int = 30,
    inputType: Int = InputType.TYPE_CLASS_TEXT,
): CommonDialogFragment = AutoInputDialog(
    messageRes,
    hintRes,
    defContent,
    dataList,
    yesRes,
    noRes,
    maxLength,
    inputType
).apply {
    setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
    show(this@newAutoInputDialog.parentFragmentManager, this@newAutoInputDialog.javaClass.simpleName)
    confirmBlock = confirm
    cancelBlock = cancel
}


/**
 * Hands the item list and both lambdas to ListDialog unchanged.
 */
fun <T> CommonActivity.newListDialog(
    mutableList: List<T>,
    itemClickBlock: (Int) -> Unit,
    convertBlock: (T) -> String
): CommonDialogFragment = ListDialog(mutableList, itemClickBlock, convertBlock)
    .apply { setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme) }
    .also { it.show(supportFragmentManager, this.javaClass.simpleName) }


/**
 * Shows the list dialog in the fragment's parent manager, as the other fragment helpers do.
 */
fun <T> CommonFragment.newListDialog(
    mutableList: List<T>,
    itemClickBlock: (Int) -> Unit,
    convertBlock: (T) -> String
): CommonDialogFragment = ListDialog(mutableList, itemClickBlock, convertBlock)
    .apply { setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme) }
    .also { it.show(parentFragmentManager, this.javaClass.simpleName) }


/**
 * A dialog caller shows the list in its own parent manager, tagged with its class name.
 */
fun <T> CommonDialogFragment.newListDialog(
    mutableList: List<T>,
    itemClickBlock: (Int) -> Unit,
    convertBlock: (T) -> String
): CommonDialogFragment = ListDialog(mutableList, itemClickBlock, convertBlock)
    .apply { setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme) }
    .also { it.show(parentFragmentManager, this.javaClass.simpleName) }
