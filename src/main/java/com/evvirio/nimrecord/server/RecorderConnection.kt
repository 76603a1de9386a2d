package com.evvirio.nimrecord.server

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The live binder of the privileged recorder process, set while the app is bound to it. */
object RecorderConnection {
    private val _connected = MutableStateFlow(false)

    /** Whether the recorder is connected, as its binder arrives and goes. */
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    @Volatile
    var service: IRecorderService? = null
        set(value) {
            field = value
            _connected.value = isConnected()
        }

    fun isConnected(): Boolean = service?.asBinder()?.isBinderAlive == true
}
