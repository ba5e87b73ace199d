/*
 * Carries one project's fields; groups and members are untyped lists, so readers must cast their
 * elements.
 */
package com.vellenix.core.net

/**
 * Only clientId may be null.
 */
data class ProjectDTO(var groups: List<Any>,
                      var members: List<Any>,
                      var projectId: Int,
                      var projectName: String,
                      var accountId: Int, var clientId: Int?, var avatar: String, var isBillable: Boolean, var projectStatus: Int, var invoiceMethod: Int, var budgetingMethod: Int)
