/*
 * Declares an exception built with no message, so its message is null.
 */
package com.vellenix.core.net.exceptions

class NotFoundException : Exception()
