/*
 * Checks the channel models under Robolectric: the size of the mocked list, that each entry's
 * default icon resource loads, the time span a program derives from its start and end, and that a
 * channel surviving a Parcel round trip keeps everything except its default icon resource.
 */
package com.dorsaren.core.models

import android.os.Parcel
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    @Test
    fun mockedListHasThirteenChannelsWithTheirIcons() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val list = getMockedList()
        assertEquals(13, list.size)
        // The first argument of assertNotNull is the failure message, so a missing drawable
        // reports which channel it belongs to.
        list.forEach { assertNotNull(it.title, context.getDrawable(it.defaultIconRes)) }
        assertEquals("ТВЦ", getMockedItemFromList(12).title)
    }

    @Test
    fun programSpansItsTimes() {
        val program = ChannelProgram(endedAt = "2026-12-16 19:30:00", startedAt = "2026-12-16 18:00:00", title = "News")
        // The span keeps only the hours and minutes of each timestamp, start time first, even
        // though ChannelProgram receives the end time first.
        assertEquals("18:00 - 19:30", program.toProgram().beautyTime)
    }

    @Test
    fun channelParcelsWithoutItsDefaultIcon() {
        val channel = getMockedItemFromList(0).copy(program = Program("2026-12-16 19:30:00", "2026-12-16 18:00:00", "News"))
        channel.defaultIconRes = getMockedItemFromList(0).defaultIconRes
        val parcel = Parcel.obtain()
        parcel.writeParcelable(channel, 0)
        parcel.setDataPosition(0)
        val restored = parcel.readParcelable(Channel::class.java.classLoader, Channel::class.java)!!

        // defaultIconRes does not go through the parcel, so the restored copy holds 0 and differs
        // from the original until that field is set back.
        assertEquals(0, restored.defaultIconRes)
        assertNotEquals(channel, restored)
        assertEquals(channel, restored.apply { defaultIconRes = channel.defaultIconRes })
    }
}
