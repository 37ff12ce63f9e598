/*
 * Builds the static menu for the device settings screen as four groups of function entries, each
 * pointing to string resources. A new mutable outer list is returned on every call, so a caller
 * can change it without affecting later calls, while each group's child list is read-only.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.zenvolix.bestlink.R

/**
 * Declared as an extension of GSeriesDeviceSettingsFragment, though the body never reads the
 * receiver.
 */
fun GSeriesDeviceSettingsFragment.getGSeriesFunctionList(): MutableList<GFunctionGroupItem> {
    // Child ids run from 0 to 19 across the groups instead of restarting in each one, so no two
    // children share an id. For example, the first child of the last group is 14 because the
    // groups before it hold 3 + 6 + 5 entries. The fifth argument is false only for reset
    // password, firmware update and clear data.
    return mutableListOf<GFunctionGroupItem>(
        GFunctionGroupItem(0, R.string.notifications_and_reminders, listOf(
            GFunctionChildItem(0, R.string.alert_reminder, false, false, true, ""),
            GFunctionChildItem(1, R.string.alarm_settings, false, false, true, ""),
            GFunctionChildItem(2, R.string.message_notification, false, false, true, "")
        )),
        GFunctionGroupItem(1, R.string.routine_function, listOf(
            GFunctionChildItem(3, R.string.switch_setting, false, false, true, ""),
            GFunctionChildItem(4, R.string.raise_wrist_to_turn_on, false, false, true, ""),
            GFunctionChildItem(5, R.string.screen_on_timeout, false, false, true, ""),
            GFunctionChildItem(6, R.string.low_power_mode, false, false, true, ""),
            GFunctionChildItem(7, R.string.take_photo, false, false, true, ""),
            GFunctionChildItem(8, R.string.set_watch_face, false, false, true, ""),
        )),
        GFunctionGroupItem(2, R.string.setting, listOf(
            GFunctionChildItem(9, R.string.heart_rate_menu, false, false, true, ""),
            GFunctionChildItem(10, R.string.sedentary_remind_setting, false, false, true, ""),
            GFunctionChildItem(11, R.string.bp_private_mode, false, false, true, ""),
            GFunctionChildItem(12, R.string.blood_pressure_alert_setting, false, false, true, ""),
            GFunctionChildItem(13, R.string.spo2h_and_interval, false, false, true, ""),
        )),
        GFunctionGroupItem(3, R.string.other, listOf(
            GFunctionChildItem(14, R.string.language_setting, false, false, true, ""),
            GFunctionChildItem(15, R.string.set_weather_forecasts, false, false, true, ""),
            GFunctionChildItem(16, R.string.reset_password, false, false, false, ""),
            GFunctionChildItem(17, R.string.find_device, false, false, true, ""),
            GFunctionChildItem(18, R.string.firmware_update, false, false, false, ""),
            GFunctionChildItem(19, R.string.clear_data, false, false, false, ""),
        )),
    )
}
