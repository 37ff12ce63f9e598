/*
 * Holds aggregated sport totals and averages and turns them into two display rows for a chosen
 * category: steps, distance or duration. toListStructure picks the branch by type and formats each
 * value with strings from forString. It hands step progress and lap wording to private helpers.
 * The lap helpers read plural resources from the App returned by CommonApp.obtain().
 */
package com.zenvolix.bestlink.entity

import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.round

data class SportStatistics(
        val totalStep: Double,
        val targetStep: Double,
        val avgStep: Double,
        val sportTimes: Double,
        val totalCalorie: Double,
        val totalDistance: Double,
        val totalDuration: Double,
        val avgDistance: Double,
        val avgDuration: Double
) {
    /**
     * Always returns exactly two rows, the total first and the daily average second.
     * isDayStatistic only changes the steps rows: it adds the target text and is passed on as a
     * flag.
     */
    fun toListStructure(type: Int, isDayStatistic: Boolean = false): List<SportDataStatisticVo> {

        val data = arrayListOf<SportDataStatisticVo>()

        // 1: steps, 2: distance, anything else: duration
        when (type) {
            1 -> {
                data.add(SportDataStatisticVo(
                        forString(R.string.total_steps),
                        "${totalStep.toInt()}",
                        forString(R.string.step),
                        if (isDayStatistic) "${forString(R.string.target)}:${targetStep.toInt()}${forString(R.string.step)}" else "",
                        isDayStatistic,
                        getFinishProgress()
                ))
                data.add(SportDataStatisticVo(
                        forString(R.string.daily_avg_steps),
                        "${avgStep.toInt()}",
                        forString(R.string.step)
                ))

            }
            2 -> {
                // Above 1000 the distance switches to kilometres through round with 2 digits, so
                // 2500 becomes 2500 / 1000 = 2.5 km. Exactly 1000 stays in metres and is truncated
                // to an integer.
                data.add(SportDataStatisticVo(
                        forString(R.string.total_distance),
                        if (totalDistance > 1000) round(totalDistance / 1000.toFloat(), 2) else "${totalDistance.toInt()}",
                        if (totalDistance > 1000) forString(R.string.kilometer) else forString(R.string.meter),
                        formatDistanceToPlaygroundRound(),
                ))
                data.add(SportDataStatisticVo(
                        forString(R.string.daily_avg_distance),
                        if (avgDistance > 1000) round(avgDistance / 1000.toFloat(), 2) else "${avgDistance.toInt()}",
                        if (avgDistance > 1000) forString(R.string.kilometer) else forString(R.string.meter),
                        formatAvgDistanceToPlaygroundRound()
                ))

            }
            else -> {
                // Durations are divided by 60 and truncated for the minute unit, so 150 gives 2. A
                // zero value shows -- rather than 0, unlike the distance rows.
                data.add(SportDataStatisticVo(
                        forString(R.string.total_sport_duration),
                        if (totalDuration == 0.0) "--" else "${(totalDuration / 60).toInt()}",
                        forString(R.string.minute)
                ))
                data.add(SportDataStatisticVo(
                        forString(R.string.daily_avg_duration),
                        if (avgDuration == 0.0) "--" else "${(avgDuration / 60).toInt()}",
                        forString(R.string.minute)
                ))

            }
        }
        return data
    }

    /**
     * Converts the total distance into whole 400-unit laps by integer division, so 1250 gives 3.
     * The same count selects the plural form and fills it. Below 400 it returns null.
     */
    private fun formatDistanceToPlaygroundRound(): String? {
        if (totalDistance >= 400) {
            val distance = totalDistance.toInt()
            return (CommonApp.obtain() as App).resources.getQuantityString(R.plurals.playground_round, distance / 400, distance / 400)
        }
        return null
    }

    /**
     * Uses the same lap conversion as the total, applied to the daily average.
     */
    private fun formatAvgDistanceToPlaygroundRound(): String? {
        if (avgDistance >= 400) {
            val distance = avgDistance.toInt()
            return (CommonApp.obtain() as App).resources.getQuantityString(R.plurals.playground_round, distance / 400, distance / 400)
        }
        return null
    }

    private fun formatCalorieToEggCount(): String? {
        if (totalCalorie >= 500 * 176) {
            val calories = totalCalorie.toInt()
            return (CommonApp.obtain() as App).resources.getQuantityString(R.plurals.egg_count, calories / 88000, calories / 88000)
        }
        return null
    }

    /**
     * Gives the truncated percentage of the target reached, so 8000 of 10000 gives 80. The result
     * is not capped, so 15000 gives 150. A zero target or total returns 0, which avoids dividing
     * by zero.
     */
    private fun getFinishProgress(): Int {
        return if (targetStep == 0.0 || totalStep == 0.0) 0 else (totalStep / targetStep * 100).toInt()
    }
}
