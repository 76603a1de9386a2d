package com.evvirio.nimrecord.integrations.adb

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WifiStateTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val cm = context.getSystemService(ConnectivityManager::class.java)!!

    @Before
    fun setUp() = shadowOf(cm).clearAllNetworks()

    private fun addNetwork(id: Int, transport: Int?) {
        val network = ShadowNetwork.newInstance(id)
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        if (transport != null) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(cm).setNetworkCapabilities(network, caps)
        }
    }

    @Test
    fun anyWifiNetworkMeansConnected() {
        addNetwork(1, NetworkCapabilities.TRANSPORT_CELLULAR)
        addNetwork(2, NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals(WifiState.CONNECTED, WifiState.of(context))
    }

    @Test
    fun networksWithoutWifiOrCapabilitiesMeanNotConnected() {
        addNetwork(1, NetworkCapabilities.TRANSPORT_CELLULAR)
        addNetwork(2, null)
        assertEquals(WifiState.NOT_CONNECTED, WifiState.of(context))
    }

    @Test
    fun failingLookupIsUnknownNotACrash() {
        val broken = object : ContextWrapper(context) {
            override fun getSystemService(name: String): Any? = throw SecurityException("denied")
        }
        assertEquals(WifiState.UNKNOWN, WifiState.of(broken))
    }
}
