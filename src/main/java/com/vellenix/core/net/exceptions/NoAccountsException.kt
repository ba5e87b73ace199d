/*
 * Declares an exception whose fixed message says no accounts are available.
 */
package com.vellenix.core.net.exceptions

class NoAccountsException : Exception("You have no accounts available for work")
