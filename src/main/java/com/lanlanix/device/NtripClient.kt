/*
 * Fetches correction data from an NTRIP caster for a DiffTask. The first usable GGA line starts a
 * socket coroutine that logs in with HTTP Basic authentication and then hands each received chunk
 * to onBytes. Each GGA line is also offered to ggaChannel, and after a 200 reply writeLines is
 * started with this client and the socket's output stream. A failed connection cancels
 * connectionJob, so the next GGA line reconnects, while cancel() clears ip so that none does.
 */
package com.lanlanix.device

import android.util.Base64
import com.lanlanix.device.util.LogUtil
import java.io.InputStream
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@OptIn(ExperimentalStdlibApi::class)
class NtripClient constructor(
    var ip:String,
    val port:Int,
    val account:String,
    val password:String,
    val mountPoint:String,
    val sourceId:Int,
    stationLocation: String?,
    listener: (Int) -> Unit
) : DiffTask(
    stationLocation,
    listener
) {

    override fun getSortKey(): Int = sourceId

    override fun onLine(gga: String) {
        // A line containing three commas in a row is ignored entirely: it neither starts a
        // connection nor reaches ggaChannel.
        if (gga.contains(",,,")){
            return
        }
        // A job starts only when none exists or the previous one was cancelled, and only when all
        // four connection fields are non-empty; otherwise the line is just queued below.
        if (connectionJob == null || connectionJob?.isCancelled == true) {
            if (ip.isNotEmpty() && mountPoint.isNotEmpty() && account.isNotEmpty() && password.isNotEmpty()) {
                connectionJob = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
                    var socket: Socket? = null
                    try {
                        // The Basic token is account and password joined by a colon, encoded as
                        // UTF-8, then Base64 without line breaks.
                        val credentials = "$account:$password"
                        val bytes: ByteArray = credentials.toByteArray(Charsets.UTF_8)
                        val basicAuth: String = Base64.encodeToString(bytes, Base64.NO_WRAP)
                        socket = Socket(
                            ip, port
                        )
                        // Every read below waits at most 10000 ms. On timeout the read throws, and
                        // the generic catch reports 3102.
                        socket?.setSoTimeout(10000)
                        if (socket?.isConnected == true) {
                            val readyRequest = "GET /$mountPoint HTTP/1.0\r\n" +
                                    "User-Agent: NTRIP GNSSInternetRadio/1.4.11\r\n" +
                                    "Accept: */*\r\n" +
                                    "Connection: close\r\n" +
                                    "Authorization: Basic " + basicAuth + "\r\n" + "\r\n"
                            val outputStream = socket.getOutputStream()
                            outputStream.write((readyRequest + "\r\n").toByteArray())
                            outputStream.flush()
                            var result = ByteArray(0)
                            // Wait for the caster's login response (a read blocks up to the 10 s timeout; -1 is the caster's end)
                            while (true) {
                                val inputStream: InputStream = socket.getInputStream()
                                val buffer = ByteArray(1024)
                                val read: Int = inputStream.read(buffer)
                                if (read < 0) throw java.io.EOFException("caster closed the connection")
                                if (read > 0) {
                                    result = buffer.copyOf(read)
                                    break
                                }
                            }
                            val loginReply = String(result, Charsets.UTF_8)
                            // Only the first non-empty read is examined, by substring. A reply
                            // containing "200" starts writeLines, and one containing "401" reports
                            // 3101 and cancels the client. Any other reply goes on to the read
                            // loop without writeLines.
                            if (loginReply.contains( "200")){
                                LogUtil.i("ntrip login 200")
                                launch(Dispatchers.IO) {
                                    writeLines(this@NtripClient, outputStream)
                                }
                            }
                            if (loginReply.contains("401")){
                                reportRate(3101)
                                this@NtripClient.cancel()
                                return@launch
                            }

                            // Reads up to 4096 bytes at a time until cancellation or end of
                            // stream; a zero-byte read is logged but not handed to onBytes.
                            while (true) {
                                ensureActive()
                                val inputStream: InputStream = socket.getInputStream()
                                val buffer = ByteArray(4096)
                                val read = inputStream.read(buffer)
                                if (read < 0) throw java.io.EOFException("caster closed the connection")
                                val chunk = buffer.copyOf(read)
                                LogUtil.i("Ntrip getData ${chunk.toHexString()}")
                                if (read > 0) {

                                    onBytes(chunk)
                                    if (LogUtil.isShowLog){
                                        val text = String(chunk, Charsets.UTF_8)
                                        LogUtil.i("Ntrip result $text")
                                    }
                                }
                            }
                        }
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        // cancel() ended the task: not a lost connection
                    } catch (e: java.lang.Exception) {
                        // cancel() while connecting or reading: the failed read is not a lost connection
                        ensureActive()
                        e.printStackTrace()
                        reportRate(3102)
                        // Marks the job cancelled, so the next GGA line in onLine opens a new
                        // connection.
                        connectionJob?.cancel()
                    } finally {
                        socket?.close()
                    }
                }
            }
        }
        // Because the channel is conflated, trySend never suspends, and a newer line replaces any
        // older one not yet taken.
        ggaChannel.trySend(gga)
    }

    override fun cancel() {
        super.cancel()
        // With ip empty, the check in onLine fails, so later GGA lines cannot reconnect.
        ip = ""
        connectionJob?.cancel()
        connectionJob = null
    }

    internal val ggaChannel = Channel<String>(Channel.CONFLATED)
    private var connectionJob:Job? = null

}
