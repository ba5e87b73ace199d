/*
 * Maps each role to an integer code; the codes have a gap at 1.
 */
package com.vellenix.core

enum class Role(val role: Int) {
    REGULAR(0),
    ADMIN(2),
    OWNER(3);

    companion object {
        /**
         * first() throws NoSuchElementException for an unmatched code, for example 1.
         */
        fun from(findValue: Int): Role = Role.values().first { it.role == findValue }
    }
}
