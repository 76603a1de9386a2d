/*
 * STAND-IN for the phone's call-state events: the PHONE_STATE broadcasts the telephony stack sends
 * while a carrier call rings, is answered or dialled, and hangs up. This machine has no modem.
 */
package com.evvirio.nimrecord.stubs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.TelephonyManager

object StandInTelephony {

    /** An incoming call from [number] rings. */
    fun ring(context: Context, number: String) = send(context, TelephonyManager.EXTRA_STATE_RINGING, number)

    /** The call is answered, or an outgoing call is dialled. */
    fun offHook(context: Context, number: String?) = send(context, TelephonyManager.EXTRA_STATE_OFFHOOK, number)

    /** The call ends. */
    fun hangUp(context: Context, number: String?) = send(context, TelephonyManager.EXTRA_STATE_IDLE, number)

    /** As the phone sends each state: without the number, then with it (none for a hidden one) to an app holding READ_CALL_LOG. */
    @Suppress("DEPRECATION")
    private fun send(context: Context, state: String, number: String?) {
        val intent = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .setPackage(context.packageName)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
        context.sendBroadcast(intent)
        if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) return
        context.sendBroadcast(Intent(intent).apply { if (!number.isNullOrEmpty()) putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number) })
    }
}
