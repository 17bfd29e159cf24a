/*
 * Suspending reader for the bytes between two Long offsets, whose result may be null.
 */
package cn.prilezo.ycmusics.media

/** 按字节区间读取数据。 */
interface ByteRangeReader {
    suspend fun read(from: Long, to: Long): ByteArray?
}
