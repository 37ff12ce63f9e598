/*
 * A function object that dismisses the given fragment's progress dialog when invoked.
 */
package com.zenvolix.bestlink.module.home.main

class DismissLoadingDialogAction(private val fragment: HomeFragment) : () -> Unit {
    override fun invoke() {
        fragment.dismissProgressDialog()
    }

}
