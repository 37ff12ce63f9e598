/*
 * A singleton function object whose invoke runs doReconnectLogic, so it can be passed wherever a
 * () -> Unit is expected.
 */
package com.zenvolix.bestlink.module

internal object ReconnectLogicAction : () -> Unit {
    override fun invoke() {
        doReconnectLogic()
    }
}
