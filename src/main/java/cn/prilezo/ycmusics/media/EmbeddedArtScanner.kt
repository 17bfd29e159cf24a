/*
 * Identifies a file from its leading magic bytes and extracts one embedded cover image from FLAC
 * PICTURE blocks or ID3v2 picture frames. The caller passes a prefix of the file. A NeedMore
 * result gives the byte count, measured from the file start, needed to finish parsing, so the
 * caller can read that much and call scan again. Every such count is capped at MAX_SCAN_BYTES.
 * FLAC returns the first picture block that parses, while ID3v2 keeps the best-scoring picture
 * frame by picture type; both normalize the MIME type before building EmbeddedArt.
 */
package cn.prilezo.ycmusics.media

import java.util.Locale

object EmbeddedArtScanner {
    private const val FLAC_BLOCK_PICTURE = 6
    /**
     * Largest image payload accepted; bigger pictures are rejected rather than triggering a
     * request for more bytes.
     */
    const val MAX_ART_BYTES = 2_000_000
    /**
     * Ceiling on every NeedMore request, so a corrupt, huge declared length still asks for at most
     * 3,000,000 bytes.
     */
    const val MAX_SCAN_BYTES = 3_000_000

    fun scan(bytes: ByteArray, totalLength: Long? = null): ArtScanResult = when {
        bytes.size < 4 -> ArtScanResult.Unsupported("too_short")
        bytes.startsWithAscii("fLaC") -> scanFlac(bytes)
        bytes.startsWithAscii("ID3") -> scanId3v2(bytes, totalLength)
        // MP4 is recognised by "ftyp" at bytes 4..7, after the box size, not at the start.
        bytes.matchesAt(4, "ftyp") -> ArtScanResult.Unsupported("mp4_needs_trailer")
        bytes.startsWithAscii("OggS") -> ArtScanResult.Unsupported("ogg_not_supported")
        bytes.startsWithAscii("RIFF") -> ArtScanResult.Unsupported("wav_no_embedded_art")
        else -> ArtScanResult.Unsupported("unknown_container")
    }

    private fun scanFlac(bytes: ByteArray): ArtScanResult {
        var offset = 4
        // Each metadata block begins after the 4-byte "fLaC" marker with a 4-byte header: bit 7 is
        // the last-block flag, the low 7 bits are the type, then a 24-bit big-endian length.
        while (offset + 4 <= bytes.size) {
            val header = bytes[offset].toInt() and 0xff
            val isLast = header and 0x80 != 0
            val blockType = header and 0x7f
            val blockLength = bytes.readUnsignedInt24(offset + 1)
            val blockStart = offset + 4
            val blockEnd = blockStart + blockLength
            // Example: a block header at offset 42 with length 100000 gives blockEnd 100046, so
            // with 50000 bytes buffered the result is NeedMore(100046).
            if (blockEnd > bytes.size) return ArtScanResult.NeedMore(blockEnd.capNeeded())
            if (blockType == FLAC_BLOCK_PICTURE) {
                when (val picture = parseFlacPicture(bytes, blockStart, blockEnd)) {
                    is FlacPicture.Parsed -> return ArtScanResult.Found(picture.art)
                    is FlacPicture.NeedMore -> return ArtScanResult.NeedMore(picture.neededBytes.capNeeded())
                    // A malformed picture block is skipped and scanning moves on to the next
                    // block.
                    FlacPicture.Invalid -> Unit
                }
            }
            if (isLast) break
            offset = blockEnd
        }
        return ArtScanResult.None
    }

    /**
     * Walks the picture layout in order: picture type, MIME length and text, description length
     * and text, four 32-bit image fields, then data length and data.
     */
    private fun parseFlacPicture(bytes: ByteArray, start: Int, end: Int): FlacPicture {
        var p = start
        fun remaining() = end - p
        if (remaining() < 4) return FlacPicture.Invalid
        p += 4 // picture type
        val mimeLen = bytes.readSignedInt32(p) ?: return FlacPicture.Invalid
        p += 4
        if (mimeLen < 0 || mimeLen > 256 || remaining() < mimeLen) return FlacPicture.NeedMore((p + mimeLen.coerceAtMost(256)).capNeeded())
        val mime = String(bytes, p, mimeLen, Charsets.ISO_8859_1).ifBlank { "image/jpeg" }
        p += mimeLen
        val descLen = bytes.readSignedInt32(p) ?: return FlacPicture.Invalid
        p += 4
        if (descLen < 0 || remaining() < descLen) return FlacPicture.NeedMore((p + descLen.coerceAtMost(4096)).capNeeded())
        p += descLen
        if (remaining() < 16) return FlacPicture.Invalid
        p += 16 // width, height, depth, colors
        val dataLen = bytes.readSignedInt32(p) ?: return FlacPicture.Invalid
        p += 4
        // An oversized or empty payload is Invalid rather than NeedMore, so it never causes more
        // reading.
        if (dataLen <= 0 || dataLen > MAX_ART_BYTES) return FlacPicture.Invalid
        if (remaining() < dataLen) return FlacPicture.NeedMore((p + dataLen).capNeeded())
        return FlacPicture.Parsed(EmbeddedArt(bytes.copyOfRange(p, p + dataLen), normalizeMime(mime)))
    }

    private fun scanId3v2(bytes: ByteArray, totalLength: Long?): ArtScanResult {
        // Ten bytes are needed for the tag header, so a fixed 65,536 is requested.
        if (bytes.size < 10) return ArtScanResult.NeedMore(65_536)
        val major = bytes[3].toInt() and 0xff
        if (major !in 2..4) return ArtScanResult.Unsupported("id3v2_$major")
        val flags = bytes[5].toInt() and 0xff
        // The 28-bit size excludes the 10-byte header; bytes 00 00 02 01 give 257, so tagSize is
        // 267.
        val tagSize = 10 + bytes.readSyncSafeInt(6)
        if (bytes.size < tagSize) return ArtScanResult.NeedMore(tagSize.capNeeded())
        var p = 10
        if (major >= 3 && flags and 0x40 != 0) {
            // v2.3 gives the size after its 4 size bytes; v2.4 gives it sync-safe, counting them.
            val extendedLen = (if (major == 4) bytes.readSyncSafeInt(10) - 4 else bytes.readSignedInt32(10) ?: 0).coerceAtLeast(0)
            // An extended header that would pass the tag end moves p to tagSize, which skips the
            // frame loop.
            p = if (extendedLen > tagSize - p - 4) tagSize else p + 4 + extendedLen
        }
        // On v2.2 the frame ID and size field are both 3 bytes (6-byte header); later versions use
        // 4-byte IDs and sizes plus 2 flag bytes (10-byte header).
        val frameSizeLen = if (major == 2) 3 else 4
        val headerLen = if (major == 2) 6 else 10
        var bestScore = -1
        var bestArt: EmbeddedArt? = null
        while (p + headerLen <= tagSize) {
            val frameId = String(bytes, p, frameSizeLen, Charsets.ISO_8859_1)
            // A blank or NUL-led ID marks the start of padding.
            if (frameId.isBlank() || frameId[0] == '\u0000') break
            val frameSize = when (major) {
                2 -> bytes.readUnsignedInt24(p + 3)
                4 -> bytes.readSyncSafeInt(p + 4)
                else -> bytes.readSignedInt32(p + 4) ?: -1
            }
            // A v2.3 size with its top bit set reads as negative and ends the scan here.
            if (frameSize < 0) break
            val dataStart = p + headerLen
            // A frame claiming to run past the tag end is clamped to tagSize.
            val dataEnd = if (frameSize > tagSize - dataStart) tagSize else dataStart + frameSize
            if (dataEnd > bytes.size) return ArtScanResult.NeedMore(dataEnd.capNeeded())
            if (frameId == "APIC" || frameId == "ATT2" || frameId == "PIC") {
                val candidate = parseApic(bytes, dataStart, dataEnd, major)
                val score = if (candidate != null) coverTypeScore(bytes, dataStart, major) else -1
                // Strict comparison keeps the earliest frame among equal scores.
                if (candidate != null && score > bestScore) {
                    bestScore = score
                    bestArt = candidate
                }
            }
            // An empty frame ends the scan
            if (frameSize == 0) break
            p = dataEnd
        }
        return bestArt?.let(ArtScanResult::Found) ?: ArtScanResult.None
    }

    /**
     * Scores the picture-type byte: front cover 3, type 6 scores 2, type 0 scores 1, anything else
     * 0.
     */
    private fun coverTypeScore(bytes: ByteArray, dataStart: Int, major: Int): Int {
        // 0x03 = front cover (score 3), picture-type byte position differs by version
        val typePos = when (major) {
            // v2.2 puts the type after the encoding byte and the 3-character image format.
            2 -> dataStart + 3 + 1
            else -> {
                // On later versions the type follows the NUL ending the MIME string, searched
                // within 63 bytes after the encoding byte.
                val mimeEnd = findTerminator(bytes, dataStart + 1, dataStart + 64)
                mimeEnd + 1
            }
        }
        if (typePos >= bytes.size) return 0
        return when (bytes[typePos].toInt() and 0xff) {
            0 -> 1
            3 -> 3
            6 -> 2
            else -> 0
        }
    }

    /**
     * Returns null on truncation, a missing terminator, or an image that is empty or over
     * MAX_ART_BYTES; otherwise the image runs from after the description to the frame end.
     */
    private fun parseApic(bytes: ByteArray, start: Int, end: Int, major: Int): EmbeddedArt? {
        var p = start
        fun remaining() = end - p
        if (remaining() < 4) return null
        val encoding = bytes[p].toInt() and 0xff
        p += 1
        val mime = if (major == 2) {
            if (remaining() < 3) return null
            val format = String(bytes, p, 3, Charsets.ISO_8859_1)
            p += 3
            mimeFromShortFormat(format)
        } else {
            val mimeEnd = findTerminator(bytes, p, end)
            // No NUL before the frame end means the MIME string is unterminated.
            if (mimeEnd >= end) return null
            val value = String(bytes, p, mimeEnd - p, Charsets.ISO_8859_1).ifBlank { "image/jpeg" }
            p = mimeEnd + 1
            value
        }
        if (remaining() < 1) return null
        p += 1 // picture type
        // Encodings 1 and 2 are UTF-16 forms whose description ends in a two-byte NUL.
        p = if (encoding == 1 || encoding == 2) {
            findDoubleTerminator(bytes, p, end)
        } else {
            // With no NUL this yields end + 1, which the next check rejects.
            findTerminator(bytes, p, end) + 1
        }
        if (p >= end) return null
        val imageLen = end - p
        if (imageLen <= 0 || imageLen > MAX_ART_BYTES) return null
        return EmbeddedArt(bytes.copyOfRange(p, end), normalizeMime(mime))
    }

    private fun Int.capNeeded() = coerceAtMost(MAX_SCAN_BYTES)

    private fun ByteArray.startsWithAscii(text: String) = matchesAt(0, text)

    private fun ByteArray.matchesAt(offset: Int, text: String): Boolean {
        if (offset + text.length > size) return false
        // Each byte is compared as unsigned against the character code.
        return text.indices.all { i -> get(offset + i).toInt() and 0xff == text[i].code }
    }

    private fun ByteArray.readUnsignedInt24(offset: Int): Int {
        // Returns -1 when fewer than three bytes remain.
        if (offset + 3 > size) return -1
        return ((this[offset].toInt() and 0xff) shl 16) or ((this[offset + 1].toInt() and 0xff) shl 8) or (this[offset + 2].toInt() and 0xff)
    }

    private fun ByteArray.readSignedInt32(offset: Int): Int? {
        if (offset + 4 > size) return null
        return ((this[offset].toInt() and 0xff) shl 24) or ((this[offset + 1].toInt() and 0xff) shl 16) or ((this[offset + 2].toInt() and 0xff) shl 8) or (this[offset + 3].toInt() and 0xff)
    }

    /**
     * Keeps 7 bits per byte: 00 00 02 01 becomes 2 × 128 + 1 = 257; too few bytes yields 0.
     */
    private fun ByteArray.readSyncSafeInt(offset: Int): Int {
        if (offset + 4 > size) return 0
        return ((this[offset].toInt() and 0x7f) shl 21) or ((this[offset + 1].toInt() and 0x7f) shl 14) or ((this[offset + 2].toInt() and 0x7f) shl 7) or (this[offset + 3].toInt() and 0x7f)
    }

    private fun findTerminator(bytes: ByteArray, from: Int, end: Int): Int {
        val stop = minOf(end, bytes.size)
        for (i in from until stop) if (bytes[i].toInt() == 0) return i
        // Returning stop signals that no NUL was found within the range.
        return stop
    }

    // Returns the position just past a UTF-16 terminator, searched on two-byte boundaries
    private fun findDoubleTerminator(bytes: ByteArray, from: Int, end: Int): Int {
        val stop = minOf(end, bytes.size)
        // Pairs are aligned to from: with from 10 and stop 20, pairs 10–11 through 18–19 are
        // checked.
        for (i in from until stop - 1 step 2) {
            if (bytes[i].toInt() == 0 && bytes[i + 1].toInt() == 0) return i + 2
        }
        return stop
    }

    /**
     * Unrecognized v2.2 formats fall back to JPEG.
     */
    private fun mimeFromShortFormat(format: String): String = when (format.uppercase(Locale.ROOT)) {
        "PNG" -> "image/png"
        "JPG", "JPEG" -> "image/jpeg"
        else -> "image/jpeg"
    }

    /**
     * Substring matching maps variants such as "image/x-png" to image/png; PNG is tested first and
     * anything unmatched becomes JPEG.
     */
    private fun normalizeMime(mime: String): String {
        val lower = mime.trim().lowercase(Locale.ROOT)
        return when {
            "png" in lower -> "image/png"
            "jpeg" in lower || "jpg" in lower -> "image/jpeg"
            "webp" in lower -> "image/webp"
            "gif" in lower -> "image/gif"
            "bmp" in lower -> "image/bmp"
            else -> "image/jpeg"
        }
    }

    /**
     * Lets scanFlac tell a found image, a need for more bytes, and a block to skip apart.
     */
    private sealed interface FlacPicture {
        data class Parsed(val art: EmbeddedArt) : FlacPicture
        data class NeedMore(val neededBytes: Int) : FlacPicture
        data object Invalid : FlacPicture
    }
}
