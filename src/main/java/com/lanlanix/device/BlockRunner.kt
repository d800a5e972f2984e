/*
 * Lets a plain non-suspending block be invoked through a suspend call.
 */
package com.lanlanix.device

class BlockRunner(val block: () -> Unit) {
    suspend fun run(){
        block()
    }

}
