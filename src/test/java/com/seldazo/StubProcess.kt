/*
 * Launches one stub Java source file in a child JVM on a free loopback port, collects its output
 * lines on a reader thread, and returns from the constructor only after a line containing
 * "listening" appears; close destroys the process.
 */
package com.seldazo

import java.io.File
import java.net.ServerSocket
import java.util.Collections

/**
 * Runs a stand-in from stubs/ as the README starts it, on a free loopback port, and keeps the
 * lines it prints.
 */
class StubProcess(source: String, classpath: String? = null) : AutoCloseable {
    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed at once so the stub can
     * bind it.
     */
    val port = ServerSocket(0).use { it.localPort }
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val process: Process

    init {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val command = mutableListOf(java)
        if (classpath != null) command += listOf("-cp", classpath)
        command += listOf(File(System.getProperty("stubs.dir"), source).path, port.toString())
        // Merging stderr into stdout makes the stub's errors land in lines as well.
        process = ProcessBuilder(command).redirectErrorStream(true).start()
        // runCatching ends the reader quietly once destroy closes the stream.
        Thread { runCatching { process.inputStream.bufferedReader().forEachLine { lines.add(it) } } }.start()
        awaitLine(30_000) { it.contains("listening") }
    }

    fun awaitLine(timeoutMs: Long = 10_000, match: (String) -> Boolean): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Searching a synchronized list needs its lock, since the reader thread appends at the
            // same time.
            synchronized(lines) { lines.firstOrNull(match) }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no matching line from the stand-in in $lines")
    }

    override fun close() {
        process.destroy()
    }
}
