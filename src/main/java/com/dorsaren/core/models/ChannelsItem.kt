/*
 * Gson-mapped channel record that toChannel copies field by field into Channel; a null program
 * stays null.
 */
package com.dorsaren.core.models

import com.google.gson.annotations.SerializedName

data class ChannelsItem(
    @SerializedName("title")
    val title: String,
    @SerializedName("icon")
    val icon: String,
    @SerializedName("preview")
    val preview: String,
    @SerializedName("program")
    val program: ChannelProgram?,
    @SerializedName("hls")
    val hls: List<String>
)
