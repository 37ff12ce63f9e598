/*
 * Parses the daily blood pressure reply into a BloodPressurePack through BodyDataParser.
 */
package com.zenvolix.bestlink.module.data.bp

import com.zenvolix.bestlink.entity.BloodPressurePack
import com.zenvolix.bestlink.network.BodyDataParser

class BloodPressureDailyParser : BodyDataParser<BloodPressurePack>()
