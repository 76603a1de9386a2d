package com.evvirio.nimrecord.server

/** The live binder of the privileged recorder process, set while the app is bound to it. */
object RecorderConnection {
    @Volatile
    var service: IRecorderService? = null

    fun isConnected(): Boolean = service?.asBinder()?.isBinderAlive == true
}
