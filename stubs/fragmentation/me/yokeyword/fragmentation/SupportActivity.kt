// Stands in for Fragmentation's SupportActivity (me.yokeyword.fragmentation, AndroidX build): hosts a stack of
// SupportFragments on the AndroidX FragmentManager; back goes to the top visible fragment first, then pops or finishes.
package me.yokeyword.fragmentation

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

open class SupportActivity : AppCompatActivity() {

    fun loadRootFragment(containerId: Int, toFragment: ISupportFragment) =
        loadRoot(supportFragmentManager, containerId, toFragment)

    /** Adds all [toFragments] at once (not on the back stack) and shows only the one at [showPosition]. */
    fun loadMultipleRootFragment(containerId: Int, showPosition: Int, vararg toFragments: ISupportFragment) {
        val fm = supportFragmentManager
        val t = fm.beginTransaction()
        toFragments.forEachIndexed { i, f ->
            t.add(containerId, f as Fragment, newTag(f))
            if (i != showPosition) t.hide(f)
        }
        Fragmentation.commit(fm, t)
    }

    /** Shows [showFragment] and hides every other fragment of this activity. */
    fun showHideFragment(showFragment: ISupportFragment?) {
        val fm = supportFragmentManager
        val t = fm.beginTransaction().show(showFragment as Fragment)
        fm.fragments.filter { it !== showFragment && it is ISupportFragment && !it.isHidden }.forEach { t.hide(it) }
        Fragmentation.commit(fm, t)
    }

    fun <T : ISupportFragment> findFragment(fragmentClass: Class<T>): T? =
        supportFragmentManager.fragments.lastOrNull { fragmentClass.isInstance(it) }?.let { fragmentClass.cast(it) }

    fun getTopFragment(): ISupportFragment? = supportFragmentManager.fragments.lastOrNull { it is ISupportFragment } as ISupportFragment?

    /** Replaces the top fragment with [toFragment] in the same container. */
    fun replaceFragment(toFragment: ISupportFragment, addToBackStack: Boolean) {
        val top = getTopFragment() as Fragment? ?: return
        val fm = supportFragmentManager
        val tag = newTag(toFragment)
        val t = fm.beginTransaction().replace(top.id, toFragment as Fragment, tag)
        if (addToBackStack) t.addToBackStack(tag)
        Fragmentation.commit(fm, t)
    }

    fun pop() = supportFragmentManager.popBackStack()

    /** Called when no fragment took the back press: pops while more than the root is stacked, else finishes. */
    open fun onBackPressedSupport() {
        if (supportFragmentManager.backStackEntryCount > 1) pop() else ActivityCompat.finishAfterTransition(this)
    }

    override fun onBackPressed() {
        if (!dispatchBack(supportFragmentManager)) onBackPressedSupport()
    }

    private fun dispatchBack(fm: FragmentManager): Boolean {
        val top = fm.fragments.lastOrNull { it is SupportFragment && it.isAdded && !it.isHidden } as SupportFragment?
            ?: return false
        return dispatchBack(top.childFragmentManager) || top.onBackPressedSupport()
    }
}

internal fun newTag(f: ISupportFragment) = f.javaClass.name + "#" + java.util.UUID.randomUUID()

/** A root goes on the back stack too, so a stack of one entry is just the root. */
internal fun loadRoot(fm: FragmentManager, containerId: Int, toFragment: ISupportFragment) {
    val tag = newTag(toFragment)
    Fragmentation.commit(fm, fm.beginTransaction().add(containerId, toFragment as Fragment, tag).addToBackStack(tag))
}
