/*
 * String tags for RemoteLogs.type; NETWORK is the only one defined here.
 */
package si.peldero.common.models

object RemoteLogsType {
    const val NETWORK = "NETWORK"
}
