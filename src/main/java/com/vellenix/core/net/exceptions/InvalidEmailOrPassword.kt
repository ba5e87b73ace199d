/*
 * Declares an exception carrying a fixed message about invalid login credentials.
 */
package com.vellenix.core.net.exceptions

class InvalidEmailOrPassword : Exception("Invalid email or password")
