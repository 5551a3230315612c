/*
 * Tests three pieces of the Justin BLE code on Robolectric. These are BleParameters hex parsing,
 * the error codes BluetoothPermissionChecker returns for each missing requirement, and
 * ResultReportFlow talking to JustinLock peers through JustinBleService. The permission test
 * changes Build.VERSION.SDK_INT by reflection and restores it in finally, because the field is
 * static and shared with later tests. The flow test feeds one Recorder through three devices in
 * turn, then checks the results and error codes it collected.
 */
package com.oblevex.justinmobile

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.oblevex.justinmobile.obscured.*
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.ble.internal.BleServiceEventManager
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import android.app.Application
import stubs.JustinLock

@RunWith(RobolectricTestRunner::class)
class BleTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun bleParametersSplitHeaderReversedIdAndPayload() {
        // The first byte "0A" is the header, the next two, "34 12", come back reversed as "1234",
        // and the remaining "AABB" becomes the payload bytes.
        val p = BleParameters("0A3412AABB", BleVersion.VERSION_BLE_2)
        assertEquals("0A", p.header)
        assertEquals("1234", p.reversedHex)
        assertArrayEquals(byteArrayOf(0xAA.toByte(), 0xBB.toByte()), p.payload!!.data)
        // With nothing after the id there is no payload.
        assertNull(BleParameters("0A3412", BleVersion.VERSION_BLE_1).payload)
        // Rejected inputs: a version 1 string with a byte after the id, an id cut to one byte, and
        // a non-hex digit.
        for ((data, v) in listOf("0A3412AA" to BleVersion.VERSION_BLE_1, "0A34" to BleVersion.VERSION_BLE_2, "0A3412AZ" to BleVersion.VERSION_BLE_2))
            assertThrows(IllegalArgumentException::class.java) { BleParameters(data, v) }
    }

    @Test
    fun scanRequirementsGiveTheCodeOfTheMissingPermission() {
        val checker = BluetoothPermissionChecker(app)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // Requirements are checked in a fixed order, each grant moving on to the next code:
        // adapter off 400, no scan permission 506, no connect permission 507, then null once all
        // are met.
        assertEquals(400, checker.checkScanRequirements()!!.code)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertEquals(506, checker.checkScanRequirements()!!.code)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertEquals(507, checker.checkScanRequirements()!!.code)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertNull(checker.checkScanRequirements())
        val sdk = Build.VERSION.SDK_INT
        try {
            // On R, with the same grants, missing fine location gives 504; once it is granted 404
            // follows, and on P the code is 501.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
            assertEquals(504, checker.checkScanRequirements()!!.code)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            assertEquals(404, checker.checkScanRequirements()!!.code)
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
            assertEquals(501, checker.checkScanRequirements()!!.code)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    /**
     * Supplies no key and records every result and every error code so the test can inspect them.
     */
    private class Recorder : FlowCallback {
        val results = ArrayList<OperationResultData>()
        val errors = ArrayList<Int>()
        override fun retrieveDigitalKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey? = null
        override fun onOperationResult(opResultReportData: OperationResultData) { results.add(opResultReportData) }
        override fun onError(ex: JustinException, retryWith: DigitalKey?) { errors.add(ex.code) }
    }

    @Test
    fun flowSubscribesToTheLockReportsItsResultOnceAndEndsWith400WhenTheLinkDrops() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val service = Robolectric.setupService(JustinBleService::class.java)
        // The first lock is made with the bytes 1 and 2, the second with null.
        JustinLock("00:11:22:33:44:55", byteArrayOf(1, 2))
        JustinLock("00:11:22:33:44:66", null)
        val flow = ResultReportFlow(app, service, JustinBluetoothDevice("00:11:22:33:44:55"))
        val recorder = Recorder()
        flow.startFlow(null, 0, recorder)
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one result, holding those two bytes, and no error.
        assertEquals(listOf(listOf<Byte>(1, 2)), recorder.results.map { it.toBytes().toList() })
        assertEquals(emptyList<Int>(), recorder.errors)

        flow.setDevice(JustinBluetoothDevice("00:11:22:33:44:66"))
        flow.startFlow(null, 0, recorder)
        shadowOf(Looper.getMainLooper()).idle()
        flow.setDevice(JustinBluetoothDevice(""))
        // No idle follows this start, so the second 400 is reported without the looper running.
        flow.startFlow(null, 0, recorder)
        assertEquals(listOf(400, 400), recorder.errors)
        // The ended flow no longer hears the service's events.
        BleServiceEventManager.dispatch(JustinBleService.ACTION_GATT_CONNECTED, null)
        assertEquals(FlowStateCodes.FlowStatus.IDLE, flow.state.status)
    }
}
