/*
 * Pairs a tag's id and name with its account id and default billable rate.
 */
package com.vellenix.core.net

data class TagDTO (

  var defaultBillableRate : DefaultBillableRateDTO,
  var tagId : Int,
  var tagName : String,
  var accountId : Int
)
