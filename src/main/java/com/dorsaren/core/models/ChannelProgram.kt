/*
 * Gson-mapped schedule entry of a channel, with start and end times as raw strings.
 */
package com.dorsaren.core.models

import com.google.gson.annotations.SerializedName

data class ChannelProgram(
    @SerializedName("endedAt")
    val endedAt: String,
    @SerializedName("startedAt")
    val startedAt: String,
    @SerializedName("title")
    val title: String
)
