/*
 * Holds one app-wide pair of Volley queues: the default queue delivers results on the main thread,
 * and the second delivers them on a single background thread. init must run before instance or
 * getInstance is read, and each add turns caching off for that request.
 */
package com.calvirio.network

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.android.volley.ExecutorDelivery
import com.android.volley.toolbox.Volley
import com.calvirio.ZimmerApplication
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic

class NetworkManager constructor(context: ZimmerApplication) {
    private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(context.applicationContext)
    }

    /**
     * Built and started on first use, with a disk cache under cacheDir/volley and 4 network
     * threads.
     */
    private val backgroundQueue: RequestQueue by lazy {
        RequestQueue(
            DiskBasedCache(File(context.cacheDir, "volley")), BasicNetwork(HurlStack()),
            4, ExecutorDelivery(backgroundExecutor)
        ).apply { start() }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.setShouldCache(false)
        requestQueue.add(req)
    }

    fun <T> addToBackgroundQueue(req: Request<T>) {
        req.setShouldCache(false)
        backgroundQueue.add(req)
    }

    companion object {
        @JvmStatic
        @get:JvmName("instance")
        lateinit var instance: NetworkManager
            private set

        fun getInstance() = instance

        @JvmStatic
        @Synchronized
        fun init(context: ZimmerApplication) {
            // Repeated calls keep the first instance.
            if (!::instance.isInitialized) {
                instance = NetworkManager(context)
            }
        }
    }
}
