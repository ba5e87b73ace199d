/*
 * Pairs a tag's numeric identifier with its display name.
 */
package com.vellenix.core

data class Tag(var tagId: Int,
               var tagName: String)
