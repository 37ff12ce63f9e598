// Stands in for Fragmentation's SupportFragment (me.yokeyword.fragmentation, AndroidX build): start/startForResult
// add the next fragment over this one (hidden, kept on the back stack); a popped fragment hands its result to the one
// that started it; onLazyInitView runs once when the fragment is first visible.
package me.yokeyword.fragmentation

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

open class SupportFragment : Fragment(), ISupportFragment {
    protected lateinit var _mActivity: SupportActivity
    private var savedState: Bundle? = null
    private var lazyDone = false
    private var supportVisible = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        _mActivity = context as SupportActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden && (parentFragment as? SupportFragment)?.supportVisible != false) dispatchVisible(true)
    }

    override fun onPause() {
        super.onPause()
        dispatchVisible(false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (isResumed) dispatchVisible(!hidden)
    }

    private fun dispatchVisible(visible: Boolean) {
        if (visible == supportVisible) return
        supportVisible = visible
        if (visible) {
            if (!lazyDone) {
                lazyDone = true
                onLazyInitView(savedState)
            }
            onSupportVisible()
        }
        childFragmentManager.fragments.forEach { if (it is SupportFragment && !it.isHidden && it.isResumed) it.dispatchVisible(visible) }
    }

    open fun onLazyInitView(savedInstanceState: Bundle?) {}

    open fun onSupportVisible() {}

    /** Return true to consume the back press; false lets it go on to the host. */
    open fun onBackPressedSupport(): Boolean = false

    open fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {}

    /** Sets what the fragment that started this one for a result receives when this one is popped. */
    fun setFragmentResult(resultCode: Int, bundle: Bundle?) {
        val args = arguments ?: return
        if (!args.containsKey(KEY_REQUEST)) return
        args.putInt(KEY_RESULT, resultCode)
        args.putBundle(KEY_DATA, bundle)
    }

    override fun onDestroy() {
        super.onDestroy()
        val args = arguments
        if (isRemoving && args != null && args.containsKey(KEY_REQUEST)) {
            val from = parentFragmentManager.findFragmentByTag(args.getString(KEY_FROM)) as? SupportFragment ?: return
            args.remove(KEY_FROM)
            from.onFragmentResult(args.getInt(KEY_REQUEST), args.getInt(KEY_RESULT, RESULT_CANCELED), args.getBundle(KEY_DATA))
        }
    }

    fun start(toFragment: ISupportFragment) = startFrom(this, toFragment)

    fun startForResult(toFragment: ISupportFragment, requestCode: Int) {
        val args = (toFragment as Fragment).arguments ?: Bundle().also { toFragment.arguments = it }
        args.putInt(KEY_REQUEST, requestCode)
        args.putString(KEY_FROM, tag)
        start(toFragment)
    }

    /** Starts [toFragment] in place of this one, which leaves the stack. */
    fun startWithPop(toFragment: ISupportFragment) {
        val fm = parentFragmentManager
        val below = fm.fragments.let { it.getOrNull(it.indexOf(this) - 1) }?.takeIf { it.id == id }
        fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        startFrom(below, toFragment, fm, id)
    }

    fun pop() = parentFragmentManager.popBackStack()

    /** Pops every fragment above the last [targetFragmentClass] one, and that one too when [includeTargetFragment]. */
    fun popTo(targetFragmentClass: Class<*>, includeTargetFragment: Boolean) {
        val target = parentFragmentManager.fragments.lastOrNull { targetFragmentClass.isInstance(it) } ?: return
        parentFragmentManager.popBackStack(target.tag, if (includeTargetFragment) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)
    }

    fun loadRootFragment(containerId: Int, toFragment: ISupportFragment) = loadRoot(childFragmentManager, containerId, toFragment)

    fun popChild() = childFragmentManager.popBackStack()

    /** The result codes, also by their simple names in subclasses (as with the library's Java interface). */
    companion object {
        const val RESULT_CANCELED = ISupportFragment.RESULT_CANCELED
        const val RESULT_OK = ISupportFragment.RESULT_OK
        private const val KEY_REQUEST = "fragmentation_arg_request_code"
        private const val KEY_FROM = "fragmentation_arg_from_tag"
        private const val KEY_RESULT = "fragmentation_arg_result_code"
        private const val KEY_DATA = "fragmentation_arg_result_data"

        private fun startFrom(from: Fragment?, to: ISupportFragment, fm: FragmentManager = from!!.parentFragmentManager, containerId: Int = from!!.id) {
            val tag = newTag(to)
            val t = fm.beginTransaction().add(containerId, to as Fragment, tag)
            if (from != null) t.hide(from)
            Fragmentation.commit(fm, t.addToBackStack(tag))
        }
    }
}
