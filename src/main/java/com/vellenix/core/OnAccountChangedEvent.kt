/*
 * Signals that the account changed; the event carries no data.
 */
package com.vellenix.core

class OnAccountChangedEvent {
}
