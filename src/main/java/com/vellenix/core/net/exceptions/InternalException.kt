/*
 * Declares an exception whose message is always the text "Internal error".
 */
package com.vellenix.core.net.exceptions

class InternalException : Exception("Internal error")
