/*
 * STAND-IN for the Shizuku app's service (the privileged server the Shizuku app runs as shell),
 * which this machine doesn't have. It answers Shizuku's client API (dev.rikka.shizuku:api) as the
 * real server would for what the app calls: version, uid, the permission check and request. When
 * started it hands its binder to the API, as the Shizuku app does through the app's ShizukuProvider.
 * [grantsRequests] decides how the user answers the permission prompt. A user service, which Shizuku
 * starts in a process of its own, is made here in this process from its class.
 */
package com.evvirio.nimrecord.stubs

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandInShizuku(private val grantsRequests: Boolean) : IShizukuService.Stub() {

    @Volatile
    var granted = false
        private set
    private var application: IShizukuApplication? = null
    private val userServices = ConcurrentHashMap<String, IBinder>()
    private val userServiceConnections = ConcurrentHashMap<String, MutableList<IShizukuServiceConnection>>()

    /** Hands the binder to the Shizuku API of the app [packageName], as the running Shizuku app does. */
    fun start(packageName: String) = Shizuku.onBinderReceived(this, packageName)

    override fun getVersion() = 13
    override fun getUid() = 2000
    override fun checkPermission(permission: String?) = -1
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    override fun requestPermission(requestCode: Int) {
        granted = grantsRequests
        application?.dispatchRequestPermissionResult(
            requestCode,
            Bundle().apply { putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, grantsRequests) },
        )
    }

    override fun attachApplication(application: IShizukuApplication?, args: Bundle?) {
        this.application = application
        application?.bindApplication(
            Bundle().apply {
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, uid)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, version)
                putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0")
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, 0)
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
            },
        )
    }

    /** Starts the user service [args] name (unless it runs already) and hands its binder to [conn]. */
    override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int {
        @Suppress("DEPRECATION")
        val component = args?.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT) ?: return -1
        val key = args.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG) ?: component.className
        val binder = userServices[key] ?: run {
            if (args.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_NO_CREATE)) return -1
            val made = runCatching { Class.forName(component.className).getDeclaredConstructor().newInstance() as IBinder }
                .getOrElse { return -1 }
            userServices.putIfAbsent(key, made) ?: made
        }
        if (conn != null) {
            userServiceConnections.getOrPut(key) { CopyOnWriteArrayList() } += conn
            conn.connected(binder)
        }
        return 0
    }

    /** Ends the user service [args] name; its connections hear that it died, as when Shizuku kills its process. */
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int {
        @Suppress("DEPRECATION")
        val component = args?.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT) ?: return -1
        val key = args.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG) ?: component.className
        userServices.remove(key) ?: return -1
        userServiceConnections.remove(key)?.forEach { runCatching { it.died() } }
        return 0
    }

    // Not used by the app: the stand-in runs no other processes.
    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess? = null
    override fun getSELinuxContext() = "u:r:shell:s0"
    override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
    override fun setSystemProperty(name: String?, value: String?) = Unit
    override fun exit() = Unit
    override fun attachUserService(binder: IBinder?, options: Bundle?) = Unit
    override fun dispatchPackageChanged(intent: Intent?) = Unit
    override fun isHidden(uid: Int) = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = Unit
    override fun getFlagsForUid(uid: Int, mask: Int) = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = Unit
}
