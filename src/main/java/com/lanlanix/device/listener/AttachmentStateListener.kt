/*
 * Callback through which attachment-state changes are delivered, one AttachmentState value per
 * change.
 */
package com.lanlanix.device.listener

import com.lanlanix.device.util.AttachmentState

interface AttachmentStateListener {
    fun onAttachmentStateChanged(attachmentState: AttachmentState)
}
