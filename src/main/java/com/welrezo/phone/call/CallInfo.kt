package com.welrezo.phone.call

/**
 * What the app knows of a call before Telecom creates its connection. line is the cleaned
 * subtitle shown under the caller; outgoing calls have none.
 */
data class CallInfo(val number: String, val name: String, val line: String = "")
