/*
 * Mutable toggle entry keyed by id; enable defaults to true.
 */
package com.zenvolix.bestlink.entity

data class GSeriesToggleState(val id: Int, val name: String, var toggleState: Boolean, var enable: Boolean = true)
