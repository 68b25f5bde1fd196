/*
 * Builds a fixed list of demo channels for use without network data: each title gets the icon
 * resource at the same index and one playlist picked at random per channel.
 */
package com.dorsaren.core.models

import com.dorsaren.core.R

fun getMockedList(): ArrayList<Channel> {

    val titles = arrayListOf(
        "Первый",
        "Пятый",
        "СТС",
        "Д",
        "Матч ТВ",
        "Мир",
        "ОТР",
        "Пятница",
        "РенТв",
        "Россия 1",
        "Спас",
        "ТВ3",
        "ТВЦ"
    )

    // Must stay in the same order and length as titles, since the loop reads icons[index] for each
    // title.
    val icons = arrayListOf(
        R.drawable.ic_channel_1,
        R.drawable.ic_channel_5,
        R.drawable.ic_channel_ctc,
        R.drawable.ic_channel_d,
        R.drawable.ic_channel_match,
        R.drawable.ic_channel_mir,
        R.drawable.ic_channel_otr,
        R.drawable.ic_channel_pyatnica,
        R.drawable.ic_channel_rentv,
        R.drawable.ic_channel_rossia_1,
        R.drawable.ic_channel_spas,
        R.drawable.ic_channel_tv3,
        R.drawable.ic_channel_tvc
    )

    val playlists = listOf(
        "https://rt-glb.rttv.com/dvr/rtnews/playlist.m3u8",
        "https://rt-rtd.rttv.com/dvr/rtdoc/playlist.m3u8",
        "https://rt-esp.rttv.com/dvr/rtesp/playlist.m3u8"
    )

    val list = arrayListOf<Channel>()
    titles.forEachIndexed { index, title ->
        list.add(
            Channel(
                hls = listOf(playlists.random()),
                icon = "https://televizorus.com/iconkanaly/pervyj.png",
                preview = "",
                program = null,
                title = title
            ).apply {
                defaultIconRes = icons[index]
            }
        )
    }
    return list
}

/**
 * Rebuilds the whole list on each call, so repeated calls for the same index can return different
 * playlists; an index outside 0..12 throws IndexOutOfBoundsException.
 */
fun getMockedItemFromList(index: Int): Channel = getMockedList()[index]
