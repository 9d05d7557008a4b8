package jp.gartenia.android.ad_blocker

import android.net.VpnService
import android.os.ParcelFileDescriptor

import java.io.File

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Android's part that Robolectric lacks (no package service, no TUN device): records the apps
 * handed to the tunnel and gives an empty file as the device.
 */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        allowed.add(packageName)
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", null)
        file.deleteOnExit()
        device = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        return device!!
    }

    companion object {
        val allowed = mutableListOf<String>()
        var device: ParcelFileDescriptor? = null
    }
}
