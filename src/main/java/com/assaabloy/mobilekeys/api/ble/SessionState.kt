/*
 * Lists the states a session reports to its listener.
 */
package com.assaabloy.mobilekeys.api.ble

enum class SessionState {
    CLOSED,
    CONNECTED,
    TIMEOUT,
    SUBSCRIBED,
    UNSUBSCRIBED,
    DISCONNECTED,
    TRANSMIT,
    RECEIVE
}
