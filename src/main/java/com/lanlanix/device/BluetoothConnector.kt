/*
 * Holds one L2CAP connection open to the device and reads from it on the calling thread until
 * something throws. Outgoing packets pass through a one-slot channel to an IO coroutine, which
 * first writes any pending firmware or resend blocks and then writes the packet. Incoming bytes go
 * to dispatchData, and a second channel passes injected packets to Jni.injectData. A third
 * coroutine sends protocol resets until deviceInfo is set. Any exception, including the one
 * ensureActive throws once the scope is cancelled, reports error 1111 and disconnects.
 */
package com.lanlanix.device

import com.lanlanix.device.util.LogUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

class BluetoothConnector (private val device: BleDevice3) {
    /**
     * Blocks the caller for the whole connection, because the read loop at the end can only be
     * left by throwing.
     */
    fun connect(scope: CoroutineScope){
          try {
              val socket = device.device.createInsecureL2capChannel(3)
              socket.connect()
              LogUtil.i("bluetooth device connect  ${socket.connectionType}  Receive:${socket.maxReceivePacketSize}  Transmit:${socket.maxTransmitPacketSize}")
              device.notifyConnectionState(true)
              device.setSocket(socket)

              // With capacity 1, a sender suspends while one packet is already waiting to be
              // written.
              val writeChannel = Channel<ByteArray>(1)
              scope.launch(Dispatchers.IO) {
                  for (packet in writeChannel) {
                      ensureActive()
                      // Buffered packets are written out before the next queued one
                      device.firmwareBlocks?.let {
                          var lastProgress = 0
                          it.forEachIndexed { index, data ->
                              device.writeToSocket(socket, data)
                              delay(if (index == 0) 5000L else 200L)
                              // Progress runs from 30 to 99. With 100 blocks, index 0 gives 30,
                              // index 50 gives 350/10+30 = 65, and index 99 gives 693/10+30 = 99.
                              val p = (index * 700 / it.size) / 10 + 30
                              // Only changed values reach the listener. The first block always
                              // reports 30, because lastProgress starts at 0.
                              if (p != lastProgress) {
                                  lastProgress = p
                                  device.progressListener?.onProgress(p)
                              }
                          }
                          JniImp.instance.sendCheckFW()
                          // Clearing the blocks after the check keeps later packets from writing
                          // the image again.
                          device.firmwareBlocks = null
                      }
                      // Resend blocks are spaced 200 ms apart, and the check is sent once more
                      // after the last one.
                      device.resendBlocks?.let { list ->
                          list.forEach {
                              device.writeToSocket(socket, it)
                              delay(200)
                          }
                          device.resendBlocks = null
                          JniImp.instance.sendCheckFW()
                      }
                      device.writeToSocket(socket, packet)
                  }
              }
              device.setDataChannel(writeChannel)
              val injectChannel = Channel<ByteArray>(5)
              scope.launch {
                  for (packet in injectChannel) {
                      ensureActive()
                      Jni.injectData(packet)

                  }
              }
              device.assignChannel(injectChannel)
              scope.launch {
                  // The first reset goes out after one second, then one per second, until
                  // deviceInfo becomes non-null.
                  while (device.deviceInfo == null) {
                      delay(1000L)
                      device.sendProtocolReset()
                  }
              }
              val buffer = ByteArray(1024)
              while (true) {
                  scope.ensureActive()
                  val bytesRead = socket.inputStream.read(buffer)
                  // Only positive counts are dispatched. copyOf passes on just the bytes read, so
                  // the shared buffer can be refilled.
                  if (bytesRead > 0) {
                      device.dispatchData(buffer.copyOf(bytesRead))
                  }
              }
          } catch (e: Exception) {
              device.reportError(1111)
              e.printStackTrace()
              device.notifyConnectionState(false)
              device.disconnect()
          }
    }
}
