/*
 * Describes the current network state as text: the active network's detailed state, or a message
 * when the context is null, no network is active, or the check throws.
 */
package si.peldero.network

import android.content.Context
import android.net.ConnectivityManager

fun getNetworkStatus(context: Context?) = try {
    if (context == null) "Unable to check network connection, provided context is NULL"
    else (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
        ?.activeNetworkInfo
        ?.detailedState?.toString()
        ?: "No network is currently active"
} catch (e: Exception) { e.printStackTrace(); "Error occurred while trying to check network connection. [${e.message}]" }
