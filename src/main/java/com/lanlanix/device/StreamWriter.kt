/*
 * Writes each GGA line from the client's channel to the output with CRLF, pausing a second after
 * each; a write failure cancels the client's job.
 */
package com.lanlanix.device

import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.writeLines(client: NtripClient, output: OutputStream) {
    for (gga in client.ggaChannel) {
        ensureActive()
        try {
            output.write((gga + "\r\n").toByteArray())
            output.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            client.job?.cancel()
        }
        delay(1000)
    }
}
