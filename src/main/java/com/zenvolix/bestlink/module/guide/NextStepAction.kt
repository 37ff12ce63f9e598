/*
 * A no-argument callback that advances the activity by calling its next().
 */
package com.zenvolix.bestlink.module.guide

class NextStepAction(
    private val activity: SetPersonalInfoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.next()
    }
}
