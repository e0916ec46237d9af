/*
 * Writes and reads zstd frames without compression. Encode emits the magic, a header with a
 * four-byte content size, and raw blocks of at most 128 KiB each. Decode parses any frame header,
 * then copies raw blocks and expands RLE blocks until the last-block bit, and rejects compressed
 * blocks. Both use the same three-byte block header of last flag, type and size.
 */
package com.melmeria.masterki.anki

import java.io.ByteArrayOutputStream
import java.io.IOException

object ZstdSimple {
    private val MAGIC = byteArrayOf(0x28.toByte(), 0xB5.toByte(), 0x2F.toByte(), 0xFD.toByte())

    @Throws(IOException::class)
    fun encode(data: ByteArray): ByteArray {
        require(data.size <= 2_097_151) { "Payload too large for single raw block" }
        val out = ByteArrayOutputStream()
        out.write(MAGIC)
        // 0xA0 sets the single-segment bit, so no window descriptor follows, and content-size code
        // 2, so the next four little-endian bytes hold the size.
        val fhd: Byte = 0xA0.toByte()
        out.write(fhd.toInt())
        out.write(data.size and 0xFF)
        out.write((data.size shr 8) and 0xFF)
        out.write((data.size shr 16) and 0xFF)
        out.write((data.size shr 24) and 0xFF)
        // Bit 0 marks the last block, bits 1-2 = 0 mean raw, and size is shifted left by 3. For 10
        // bytes this gives 0x51. A block holds at most 128 KiB, so larger payloads take several.
        var start = 0
        // The do-while writes one empty last block for empty input, so the frame always ends with
        // a block.
        do {
            val size = minOf(data.size - start, 128 * 1024)
            val last = if (start + size == data.size) 1 else 0
            val blockHeader = (last or (size shl 3))
            out.write(blockHeader and 0xFF)
            out.write((blockHeader shr 8) and 0xFF)
            out.write((blockHeader shr 16) and 0xFF)
            out.write(data, start, size)
            start += size
        } while (start < data.size)
        return out.toByteArray()
    }

    /**
     * Header fields after the magic are read without length checks, so a truncated header ends in
     * an index exception from the array access.
     */
    fun decode(data: ByteArray): ByteArray {
        var pos = 0
        fun readByte(): Int = data[pos++].toInt() and 0xFF
        fun readLE32(): Long {
            val b0 = readByte().toLong()
            val b1 = readByte().toLong()
            val b2 = readByte().toLong()
            val b3 = readByte().toLong()
            return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
        }

        require(pos + 4 <= data.size) { "Too short for magic" }
        val magic = readLE32()
        require(magic == 0xFD2FB528L) { "Not a zstd frame (magic=0x${magic.toString(16)})" }

        val fhd = readByte()
        val fcsSizeCode = (fhd shr 6) and 3
        val singleSegment = (fhd shr 5) and 1
        val dictIdFlag = fhd and 3
        val dictIdSize = when (dictIdFlag) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 4
            else -> 0
        }
        repeat(dictIdSize) { readByte() }
        // Only multi-segment frames carry a window descriptor; it is skipped because blocks are
        // copied as they are.
        if (singleSegment == 0) { // window descriptor
            readByte()
        }

        // The width of the content size follows the code. With single segment, code 0 means one
        // byte, and code 1 reads two bytes plus 256, so bytes 00 01 give 512.
        var decompressedSize = when {
            singleSegment == 1 && fcsSizeCode == 0 -> readByte().toLong()
            fcsSizeCode == 0 -> 0L
            fcsSizeCode == 1 -> (readByte() or (readByte() shl 8)).toLong() + 256L
            fcsSizeCode == 2 -> readLE32()
            else -> readLE32() or (readLE32() shl 32)
        }

        // Capacity is the declared size capped at the input length, at least 256: a declared
        // 1,000,000 from a 500-byte input gives 500.
        val initialCapacity = decompressedSize
            .coerceIn(0L, data.size.toLong())
            .toInt()
            .coerceAtLeast(256)
        val out = ByteArrayOutputStream(initialCapacity)
        while (true) {
            require(pos + 3 <= data.size) { "Truncated block header" }
            val b0 = readByte()
            val b1 = readByte()
            val b2 = readByte()
            val blockHeader = b0 or (b1 shl 8) or (b2 shl 16)
            val lastBlock = blockHeader and 1
            val blockType = (blockHeader shr 1) and 3
            val blockSize = blockHeader shr 3

            when (blockType) {
                0 -> { // Raw_Block
                    require(blockSize <= data.size - pos) { "Truncated raw block" }
                    out.write(data, pos, blockSize)
                    pos += blockSize
                }

                1 -> { // RLE_Block
                    val b = readByte()
                    // An RLE block's size field is the repeat count of the single byte that
                    // follows it.
                    repeat(blockSize) { out.write(b) }
                }

                2 -> // Compressed_Block
                    throw UnsupportedOperationException("Compressed_Block not supported in ZstdSimple decoder")

                else -> error("Reserved block type 3")
            }
            if (lastBlock == 1) break
        }
        return out.toByteArray()
    }
}
