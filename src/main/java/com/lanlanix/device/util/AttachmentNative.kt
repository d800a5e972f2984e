/*
 * Runs a native attachment detector on one daemon thread and reports its results to a single
 * listener as AttachmentState changes. start stores the listener and queues a loop that calls
 * startNative once, then updateNative repeatedly while running stays true; stop clears running and
 * the tracked state and queues stopNative. Both jobs go to the same single-thread dispatcher, so
 * stopNative runs only after the loop has returned. onAttachmentStateUpdate keeps a grace period
 * of attachTimeout after the last strong reading and notifies only on change.
 */
package com.lanlanix.device.util

import com.lanlanix.device.listener.AttachmentStateListener
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

internal object AttachmentNative {
    private external fun startNative()

    private external fun updateNative()

    private external fun stopNative()

    /**
     * One thread serves every job, so queued jobs run one at a time in the order they were
     * submitted.
     */
    private val dispatcher: ExecutorCoroutineDispatcher by lazy {
        Executors.newSingleThreadExecutor(::createThread).asCoroutineDispatcher()
    }

    private fun createThread(runnable: Runnable): Thread {
        return Thread(runnable, "attachmentThread").apply {
            isDaemon = true
        }
    }

    // Called by native layer
    @Suppress("unused")
    fun onAttachmentStateUpdate(stateCode: Int, score: Double) {
        // Tracing it: code 100 with score 99.5 at t=10,000 ms gives Attached and stamps
        // lastAttachedTime; code 3 at t=13,000 is 3,000 ms later, under 5,000, so still Attached;
        // code 3 at t=16,000 is 6,000 ms later and gives DataLost.
        val newState = when(stateCode) {
            100 ->
                when {
                    score >= 99.0 -> {
                        lastAttachedTime = System.currentTimeMillis()
                        AttachmentState.Attached
                    }
                    else ->
                        if (System.currentTimeMillis() - lastAttachedTime < attachTimeout)
                            AttachmentState.Attached
                        else
                            AttachmentState.Separated
                }
            3 ->
                if (System.currentTimeMillis() - lastAttachedTime < attachTimeout)
                    AttachmentState.Attached
                else
                    AttachmentState.DataLost
            0 ->
                if (System.currentTimeMillis() - lastAttachedTime < attachTimeout)
                    AttachmentState.Attached
                else
                    AttachmentState.TooEarly
            else ->
                if (System.currentTimeMillis() - lastAttachedTime < attachTimeout)
                    AttachmentState.Attached
                else
                    AttachmentState.ExcessiveMovement
        }
        // Repeated readings of the same state stay silent; because stop resets state to
        // ExcessiveMovement, an ExcessiveMovement result right after a restart is not reported.
        if (newState != state) {
            state = newState
            listener?.onAttachmentStateChanged(newState)
        }
    }

    private var listener: AttachmentStateListener? = null
    @Volatile
    private var running = false
    /**
     * Zero makes the elapsed time huge, so no grace applies until the first reading of code 100
     * with score 99 or more.
     */
    private var lastAttachedTime = 0L
    private var state = AttachmentState.ExcessiveMovement

    private const val attachTimeout = 5 * 1000

    fun start(listener: AttachmentStateListener) {
        this.listener = listener
        running = true

        // The dispatcher passed to launch takes the place of Dispatchers.IO, so the loop occupies
        // attachmentThread until running turns false.
        CoroutineScope(Dispatchers.IO).launch(dispatcher) {
            runLoop()
        }
    }

    fun stop() {
        running = false
        lastAttachedTime = 0L
        state = AttachmentState.ExcessiveMovement
        listener = null

        CoroutineScope(Dispatchers.IO).launch(dispatcher) {
            stopLoop()
        }
    }

    private fun runLoop() {
        startNative()
        while (running) {
            updateNative()
        }
    }

    private fun stopLoop() {
        stopNative()
    }

    fun disconnect() {
        // The listener hears ExcessiveMovement before stop clears it; calling stop alone sends
        // nothing.
        listener?.onAttachmentStateChanged(AttachmentState.ExcessiveMovement)
        stop()
    }

    init {
        // Runs on first use of the object, so the library is loaded before any external function
        // can be called.
        System.loadLibrary("device")
    }
}
