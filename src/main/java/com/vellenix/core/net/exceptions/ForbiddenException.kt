/*
 * Declares an exception whose message is always the fixed text "Forbidden".
 */
package com.vellenix.core.net.exceptions

class ForbiddenException : Exception("Forbidden")
