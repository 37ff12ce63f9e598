package com.zenvolix.bestlink.module.home.health

// Failures while loading the page content are ignored
internal object LoadPageFailureHandler : (Throwable) -> Unit {
    /**
     * Nothing is shown or logged, and the screen keeps what it displayed.
     */
    override fun invoke(throwable: Throwable) {
    }
}
