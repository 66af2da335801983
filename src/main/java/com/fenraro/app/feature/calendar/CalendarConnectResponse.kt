/*
 * Holds one url string that kotlinx serialization can encode and decode.
 */
package com.fenraro.app.feature.calendar

import kotlinx.serialization.Serializable

@Serializable
data class CalendarConnectResponse(val url: String)
