/*
 * Builds the fixed function menus for two device families as fresh mutable lists of groups for
 * FSeriesFunctionListAdapter. Each call creates new item objects, so a caller may edit its list
 * without touching lists returned by other calls. The JvmName lets Java callers reach these
 * top-level functions as static methods of FSeriesFunctionListAdapterKt.
 */
@file:JvmName("FSeriesFunctionListAdapterKt")

package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.R

/**
 * Child ids are not contiguous (0, 1, 4, then 8 to 18 and 21), and they serve as the adapter's
 * stable child ids. No child has a sub-menu, so every row uses view type 0 and shows no arrow.
 */
fun getFSeriesFunctionList(): MutableList<FFunctionGroupItem> {
    // Group ids 0 to 3 equal their positions. Every row has hasToggle = false, so onToggleChanged
    // never fires for this list.
    return mutableListOf(
        FFunctionGroupItem(0, R.string.notifications_and_reminders, arrayListOf(
            FFunctionChildItem(id = 0, name = R.string.alert_reminder, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 1, name = R.string.alarm_settings, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 4, name = R.string.event_memo, hasSubMenu = false, hasToggle = false, isSupport = true),
        )),
        FFunctionGroupItem(1, R.string.routine_function, arrayListOf(
            FFunctionChildItem(id = 8, name = R.string.check_foot_print, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 9, name = R.string.address_book, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 10, name = R.string.scene_mode, hasSubMenu = false, hasToggle = false, isSupport = true),
        )),
        FFunctionGroupItem(2, R.string.setting, arrayListOf(
            FFunctionChildItem(id = 11, name = R.string.locate_setting, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 12, name = R.string.temperature_menu, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 13, name = R.string.heart_rate_menu, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 14, name = R.string.spo2h_and_interval, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 15, name = R.string.blood_pressure_alert_setting, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 16, name = R.string.sos_help, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 17, name = R.string.fence_setting, hasSubMenu = false, hasToggle = false, isSupport = true),
        )),
        FFunctionGroupItem(3, R.string.other, arrayListOf(
            FFunctionChildItem(id = 18, name = R.string.find_device, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 21, name = R.string.remote_shut_down, hasSubMenu = false, hasToggle = false, isSupport = true),
        )),
    )
}

/**
 * Has the same four groups as getFSeriesFunctionList, but an id does not name the same function in
 * both lists. event_memo is 4 there and 6 here, 13 is heart_rate_menu there and health_monitor
 * here, and 15 is the blood pressure alert there and sedentary reminders here. Code that acts on a
 * child id must therefore know which list the child came from. The count_step row (id 5) is the
 * only one with hasSubMenu true and isSupport false. It gets view type 1 and its arrow, but it is
 * disabled with its name at 0.5 alpha, so taps on it do not reach onItemClickBlock.
 */
fun getF6SeriesFunctionList(): MutableList<FFunctionGroupItem> {
    // Group 1 has only two rows here and group 2 has five, so code that works by position must not
    // reuse the positions of the other list.
    return mutableListOf(
        FFunctionGroupItem(0, R.string.notifications_and_reminders, arrayListOf(
            FFunctionChildItem(id = 0, name = R.string.alert_reminder, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 1, name = R.string.alarm_settings, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 5, name = R.string.count_step, hasSubMenu = true, hasToggle = false, isSupport = false),
            FFunctionChildItem(id = 6, name = R.string.event_memo, hasSubMenu = false, hasToggle = false, isSupport = true),
        )),
        FFunctionGroupItem(1, R.string.routine_function, arrayListOf(
            FFunctionChildItem(id = 8, name = R.string.check_foot_print, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 9, name = R.string.address_book, hasSubMenu = false, hasToggle = false, isSupport = true),
        )),
        FFunctionGroupItem(2, R.string.setting, arrayListOf(
            FFunctionChildItem(id = 11, name = R.string.locate_setting, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 13, name = R.string.health_monitor, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 15, name = R.string.sedentary_remind_setting, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 16, name = R.string.sos_help, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 17, name = R.string.fence_setting, hasSubMenu = false, hasToggle = false, isSupport = true),
        )),
        FFunctionGroupItem(3, R.string.other, arrayListOf(
            FFunctionChildItem(id = 18, name = R.string.find_device, hasSubMenu = false, hasToggle = false, isSupport = true),
            FFunctionChildItem(id = 21, name = R.string.remote_shut_down, hasSubMenu = false, hasToggle = false, isSupport = true),
        )),
    )
}
