package com.dalveria.reelvalley

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

//This class reads data and directly saves a copy of it to ostream
class CachingStream(
    input: InputStream?,
    private val ostream: OutputStream,
    private val onClosed: (complete: Boolean) -> Unit = {}
) : FilterInputStream(input) {

    /**
     * Running total of bytes copied to ostream.
     */
    private var bytesRead = 0

    /**
     * Whether the end of input was reached, so ostream holds the whole copy.
     */
    private var complete = false



    @Throws(IOException::class)
    override fun read(b: ByteArray): Int {
        // Calls the three-argument read of the superclass so the bytes are not also saved by read(b, off, len)
        val count = super.read(b, 0, b.size)
        // At end of stream nothing is written to ostream.
        if (count == -1) {
            complete = true
            return -1
        }
        ostream.write(b, 0, count)
        bytesRead += count
        return count
    }

    //Save data
    @Throws(IOException::class)
    override fun read(): Int {
        val byte = super.read()
        if (byte == -1) {
            complete = true
            return byte
        }
        ostream.write(byte)
        bytesRead++
        return byte
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val count = super.read(b, off, len)
        if (count == -1) {
            complete = true
            return count
        }
        // Only the count bytes actually read are copied, starting at off.
        ostream.write(b, off, count)
        bytesRead += count
        return count
    }

    @Throws(IOException::class)
    override fun close() {
        // Closes both streams. If super.close throws, ostream stays open.
        super.close()
        ostream.close()
        onClosed(complete)
    }

    companion object {

        const val TAG = "NIM_WEB_VIEW"
    }
}
