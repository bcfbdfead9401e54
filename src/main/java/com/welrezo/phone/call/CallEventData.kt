/*
 * Immutable event record: type, call id and optional value.
 */
package com.welrezo.phone.call

data class CallEventData(val type: String, val id: String, val value: String = "")
