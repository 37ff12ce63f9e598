/*
 * Builds the fixed menu for the device settings screen as four groups, with group ids 0 to 3. Each
 * child carries a string resource and a numeric id, and the adapter uses both groups' and
 * children's ids as stable ids.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.R

fun getKSeriesFunctionList(): List<KFunctionGroupItem> {
    // A new mutable list is built on every call, so callers can change their copy without
    // affecting later calls.
    val items = mutableListOf<KFunctionGroupItem>()
    // Child ids are not contiguous (0, 1, then 8 to 19, then 21 to 23), but they do not repeat.
    items.add(
        KFunctionGroupItem(
            0,
            R.string.notifications_and_reminders,
            arrayListOf(
                KFunctionChildItem(0, R.string.alert_reminder),
                KFunctionChildItem(1, R.string.alarm_settings),
            )
        )
    )
    // Count step is the only child that sets hasToggle to true, so it is the only row that shows a
    // switch and fires onToggleChanged.
    items.add(
        KFunctionGroupItem(
            1,
            R.string.routine_function,
            arrayListOf(
                KFunctionChildItem(8, R.string.check_foot_print),
                KFunctionChildItem(9, R.string.address_book),
                KFunctionChildItem(10, R.string.scene_mode),
                KFunctionChildItem(11, R.string.count_step, hasToggle = true, hasSubMenu = false, toggleState = false),
            )
        )
    )
    items.add(
        KFunctionGroupItem(
            2,
            R.string.setting,
            arrayListOf(
                KFunctionChildItem(12, R.string.data_upload_frequency_setting),
                KFunctionChildItem(13, R.string.hr_alert_setting),
                KFunctionChildItem(14, R.string.bp_alert_setting),
                KFunctionChildItem(15, R.string.spo2h_alert_setting),
                KFunctionChildItem(16, R.string.temperature_alert_setting),
                KFunctionChildItem(17, R.string.sos_help),
                KFunctionChildItem(18, R.string.fence_setting),
            )
        )
    )
    // Every child here passes three false flags by position, so these rows show no switch.
    items.add(
        KFunctionGroupItem(
            3,
            R.string.other,
            arrayListOf(
                KFunctionChildItem(19, R.string.find_device, false, false, false),
                KFunctionChildItem(21, R.string.remote_shut_down, false, false, false),
                KFunctionChildItem(22, R.string.restart_device, false, false, false),
                KFunctionChildItem(23, R.string.factory_reset, false, false, false),
            )
        )
    )
    return items
}
