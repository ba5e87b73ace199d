/*
 * Holds one account member: nested rate and profile objects, numeric ids, role and status codes,
 * and an untyped scope.
 */
package com.vellenix.core.net

data class MemberDTO (
    var defaultBillableRate: DefaultBillableRateDTO,
    var userProfile: ProfileDTO,
    var accountMemberId: Int,
    var userProfileId: Int,
    var accountId: Int,
    var role: Int,
    var status: Int,
    var accountMemberScope: Any
)
