package com.oblevex.justinmobile.obscured

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.oblevex.justinmobile.sdk.common.OpenForTesting
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Common Bluetooth LE environment checks.
 */
@OpenForTesting
class BluetoothPermissionChecker(
    private val context: Context
) {

    /**
     * Checks if the current Android version needs location permission for BLE scanning.
     * This is the case only when Bluetooth is ready and the Android version is below 12.
     * @return true if the Android version requires it or false otherwise.
     */
    private fun needsLocationPermission(): Boolean {
        return isBluetoothReady() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    }

    /**
     * Checks if the app has Bluetooth permissions to scan and connect to other devices.
     * @return a specific [JustinException] error if the app is missing Bluetooth permissions
     * or null if they've been granted.
     */
    private fun checkBluetoothPermissions(): JustinException? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return JustinException(506)
            }
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return JustinException(507)
            }
        } else {
            val bluetooth = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH)
            val bluetoothAdmin = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)
            if (bluetooth != PackageManager.PERMISSION_GRANTED
                || bluetoothAdmin != PackageManager.PERMISSION_GRANTED
            ) {
                return JustinException(404)
            }
        }

        // Go on.
        return null
    }

    /**
     * Checks if the Bluetooth LE is ready and enabled.
     * @return true if it is ready and enabled. False otherwise.
     */
    fun isBluetoothReady() = BluetoothUtils.isBluetoothSupported(context) && BluetoothUtils.isBluetoothEnabled()

    /**
     * Checks the necessary requirements to start a Bluetooth LE scan.
     *
     * Smartphone needs:
     *  - Bluetooth to be ready and enabled.
     * App needs:
     *  - Below Android 12, the location permission granted (FINE on Android 10 and 11, COARSE before).
     *  - Bluetooth permissions granted.
     * @return null if all requirements are satisfied. Otherwise, a specific [JustinException] is
     * returned.
     */
    fun checkScanRequirements(): JustinException? {
        var result: JustinException? = null

        // Bluetooth enabled?
        if (isBluetoothReady()) {
            // Location permission needed and granted?
            if (needsLocationPermission()) {
                val locationPermissionToCheck =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Manifest.permission.ACCESS_FINE_LOCATION
                    } else {
                        // Android 9 and below
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    }

                val locationGranted =
                    context.checkCallingOrSelfPermission(locationPermissionToCheck) == PackageManager.PERMISSION_GRANTED
                if (!locationGranted) {
                    result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        JustinException(504)
                    } else {
                        JustinException(501)
                    }
                }
            }

            // If we have NOT found an issue yet...
            if (result == null) {
                // Permissions granted?
                result = checkBluetoothPermissions()
            }
        } else {
            // No scan without Bluetooth: the connection error
            result = JustinException(400)
        }

        // Results:
        // null -> They can call the start scan
        // JustinException -> There's an environment issue.
        return result
    }
}
