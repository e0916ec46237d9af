/*
 * Round-trips 200 KiB, more than one zstd block, through ZstdSimple.encode, then checks that both
 * zstd-jni's stream reader and ZstdSimple.decode return the same bytes.
 */
package com.melmeria.masterki.anki

import com.github.luben.zstd.ZstdInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ZstdSimpleTest {
    @Test
    fun aPayloadAboveOneBlockGivesAFrameThatZstdReads() {
        val data = ByteArray(200 * 1024) { (it % 251).toByte() }
        val frame = ZstdSimple.encode(data)
        assertArrayEquals(data, ZstdInputStream(frame.inputStream()).readBytes())
        assertArrayEquals(data, ZstdSimple.decode(frame))
    }
}
