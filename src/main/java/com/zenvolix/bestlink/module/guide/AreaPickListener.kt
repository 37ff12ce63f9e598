/*
 * Forwards a picked country, province and city to the activity as an "area" update, passing 0.0 as
 * the numeric value.
 */
package com.zenvolix.bestlink.module.guide

import com.zenvolix.bestlink.entity.Area

class AreaPickListener(
    private val activity: SetPersonalInfoActivity,
) : Function3<Area, Area, Area, Unit> {

    override fun invoke(country: Area, province: Area, city: Area) {
        activity.updatePersonalInfo("area", 0.0, country, province, city)
    }
}
