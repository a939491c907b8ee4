// Stand-in for the adb library's mDNS finder, which no registry serves: discovers the service
// type with Android's NsdManager, resolves each service found and posts its port, and -1 when
// it is lost.
package moe.shizuku.manager.adb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.lifecycle.MutableLiveData

class AdbMdns(context: Context, private val serviceType: String, private val port: MutableLiveData<in Int>) {
    private val nsdManager = context.getSystemService(NsdManager::class.java)
    private var running = false

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {}

        override fun onDiscoveryStopped(serviceType: String) {}

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            running = false
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

        override fun onServiceFound(info: NsdServiceInfo) {
            nsdManager.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}

                // This stub posts the port of any service it resolves, whatever its host.
                // Shizuku's AdbMdns posts it only when the resolved host is one of this device's
                // own network addresses.
                override fun onServiceResolved(info: NsdServiceInfo) {
                    if (running) port.postValue(info.port)
                }
            })
        }

        override fun onServiceLost(info: NsdServiceInfo) {
            if (running) port.postValue(-1)
        }
    }

    fun start() {
        if (running) return
        running = true
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    fun stop() {
        if (!running) return
        running = false
        nsdManager.stopServiceDiscovery(discoveryListener)
    }
}
