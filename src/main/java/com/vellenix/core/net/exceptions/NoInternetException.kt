/*
 * Declares an exception whose fixed message reports a missing internet connection.
 */
package com.vellenix.core.net.exceptions

class NoInternetException : Exception("No internet connection")
