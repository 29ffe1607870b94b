/*
 * Filters a byte stream, swapping each UTF-8 occurrence of search for replacement as bytes are
 * read, and calls onReplaced with the replacement on every match. read keeps a lookahead window in
 * inQueue as long as search and compares it with searchBytes. On a match it drops the whole window
 * and queues the replacement; otherwise it passes on one byte. outQueue holds the bytes ready to
 * return, and the array reads are built on the single-byte read.
 */
package com.dalveria.reelvalley

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.LinkedList
import java.util.Queue

// Replaces every occurrence of search with replacement while the stream is read
class ReplacingInputStream(
    s: InputStream,
    search: String,
    replacement: String,
    private val onReplaced: (String) -> Unit
) :
    FilterInputStream(s) {
    private val inQueue: Queue<Int> = LinkedList()
    private val outQueue: Queue<Int> = LinkedList()
    private val searchBytes: ByteArray = search.toByteArray(StandardCharsets.UTF_8)
    private val replacementBytes: ByteArray = replacement.toByteArray(StandardCharsets.UTF_8)

    private fun isMatchFound(): Boolean {
        val inQueueIterator = inQueue.iterator()
        for (byte in searchBytes) {
            if (!inQueueIterator.hasNext() || (byte.toInt() and 0xFF) != inQueueIterator.next()) {
                return false
            }
        }
        onReplaced(
            String(replacementBytes, StandardCharsets.UTF_8)
        )

        return true
    }

    private fun readAhead() {
        while (inQueue.size < searchBytes.size) {
            val next = super.read()
            // End of stream is stored as -1 and stops the filling, so the window may be shorter
            // than search near the end.
            inQueue.offer(next)
            if (next == -1) {
                break
            }
        }
    }

    /**
     * Example with search ab, replacement X and input cabd: the window [c,a] fails, so c is
     * emitted; [a,b] matches and X is queued; then [d,-1] emits d and finally the -1 end marker,
     * which never matches a byte in 0..255.
     */
    override fun read(): Int {
        while (outQueue.isEmpty()) {
            readAhead()
            if (isMatchFound()) {
                for (byte in searchBytes) {
                    inQueue.remove()
                }
                for (byte in replacementBytes) {
                    outQueue.offer(byte.toInt() and 0xFF)
                }
            } else {
                outQueue.add(inQueue.remove())
            }
        }
        return outQueue.remove()
    }

    override fun read(b: ByteArray): Int {
        return read(b, 0, b.size)
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (off < 0 || len < 0 || len > b.size - off) {
            throw IndexOutOfBoundsException()
        } else if (len == 0) {
            return 0
        }

        var c = read()
        if (c == -1) {
            return -1
        }
        b[off] = c.toByte()

        var i = 1
        try {
            while (i < len) {
                c = read()
                if (c == -1) {
                    break
                }
                b[off + i] = c.toByte()
                i++
            }
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return i
    }

    companion object {
        const val TAG = "NIM_WEB_HACKS"
    }
}
