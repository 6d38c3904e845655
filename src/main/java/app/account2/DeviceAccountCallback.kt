/*
 * Contract for receiving a device identifier paired with an account identifier.
 */
package app.account2

interface DeviceAccountCallback {
    fun onDeviceAccount(deviceId: String, accountId: String)
}
