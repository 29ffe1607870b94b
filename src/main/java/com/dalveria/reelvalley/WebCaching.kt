/*
 * Keeps a disk cache of downloaded resources, shared through instance, whose file names are the
 * hash of the URL with version appended, so changing version leaves all earlier files unused. init
 * must be called before put or get.
 */
package com.dalveria.reelvalley

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

class WebCaching {
    private lateinit var mDir: File
    companion object {
        val version = 3
        val instance: WebCaching = WebCaching()
    }

    fun init(dir: File) {
        mDir = dir;
    }
    private fun pathForUrl(url:String): String {
        return "${url}${version}".hashCode().toString()
    }

    fun put(stream: InputStream?, url: String): InputStream {
        val path = File(mDir, pathForUrl(url))
        path.parentFile.mkdirs()
        // Written aside and moved in place only once the whole stream was read.
        val part = File("$path.part")
        // The callback keeps the file only when called with complete set to true; get never sees
        // the .part name.
        return CachingStream(stream, FileOutputStream(part)) { complete -> if (complete) part.renameTo(path) else part.delete() }

    }
    fun get(url: String): InputStream? {
        val path = File(mDir, pathForUrl(url))
        if (path.exists()) {
            return path.inputStream();
        }
        return null
    }
}
