/*
 * A function object that shows the fragment's progress dialog with the loading text when invoked.
 */
package com.zenvolix.bestlink.module.home.main

import com.zenvolix.bestlink.R

class ShowLoadingDialogAction(private val fragment: HomeFragment) : () -> Unit {
    override fun invoke() {
        fragment.showProgressDialog(R.string.loading)
    }
}
