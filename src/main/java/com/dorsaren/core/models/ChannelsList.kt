/*
 * Converts Gson-mapped channel records into the Parcelable Channel and Program models; converted
 * channels start with defaultIconRes 0.
 */
package com.dorsaren.core.models

fun ChannelsItem.toChannel() = Channel(
    hls = this.hls,
    icon = this.icon,
    preview = this.preview,
    program = this.program?.toProgram(),
    title = this.title
)

fun ChannelProgram.toProgram(): Program {
    return Program(endedAt = this.endedAt, startedAt = this.startedAt, title = this.title)
}
