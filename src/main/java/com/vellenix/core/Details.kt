/*
 * Serializable entry details defaulting to an empty description with no project or task set.
 */
package com.vellenix.core

import java.io.Serializable

data class Details(
    var description: String = "",
    var projectId: Int? = null,
    var projectTask: Any? = null,
): Serializable
