/*
 * Wraps the Details of a recently used time entry.
 */
package com.vellenix.core

data class RecentTimeEntry(var details: Details)
