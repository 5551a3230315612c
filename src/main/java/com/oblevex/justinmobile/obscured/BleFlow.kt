package com.oblevex.justinmobile.obscured

import android.content.Context
import android.content.pm.PackageManager
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey

internal interface MasterFlowController {
    fun startFlow(digitalKey: DigitalKey?, retryCount: Int, callback: FlowCallback)
    fun setDevice(justinBluetoothDevice: JustinBluetoothDevice)
    fun cancel()
}

interface BleEventListener { fun dispatchAction(action: String, data: String?) }

class JustinBluetoothDevice(val address: String)

interface FlowCallback {
    fun retrieveDigitalKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey?
    fun onOperationResult(opResultReportData: OperationResultData)
    fun onError(ex: JustinException, retryWith: DigitalKey?)
}

interface FlowOperation { fun cancel() }

object FlowStateCodes {
    enum class FlowStatus : Iso7816State { IDLE, CONNECTED; override fun getStateName() = name }
    enum class FlowAction : StateEvent { disconnect, writeRandomSigned; override fun getEventName() = name }
}

/** The state of a BLE flow; status is the stack's current state. */
open class FlowState : HceStack() {
    var status: FlowStateCodes.FlowStatus
        get() = getCurrentState() as? FlowStateCodes.FlowStatus ?: FlowStateCodes.FlowStatus.IDLE
        set(value) = setState(value)

    fun clear() = setState(FlowStateCodes.FlowStatus.IDLE)

    /** Fires action; false when no machine is bound or it has no transition for it. */
    fun handleAction(action: FlowStateCodes.FlowAction): Boolean = try {
        handleEvent(action); true
    } catch (e: EventViolationException) {
        false
    }
}

open class ActionFlowState : FlowState() {
    fun runAction(action: FlowStateCodes.FlowAction) { handleAction(action) }
}

/**
 * The smallest concrete flow: connect, then report the device's first data as the operation
 * result. A disconnect (or failed connect) ends the run with JustinException(400).
 */
internal class ResultReportFlow(context: Context, bleService: JustinBleService, device: JustinBluetoothDevice) :
    BaseMasterFlow(context, bleService, device) {
    override fun resetFlow() {}
    override fun prepareFlow() {}

    override fun onAction(action: String, data: String?) {
        when (action) {
            JustinBleService.ACTION_GATT_CONNECTED -> {
                flags.isConnected = true
                state.status = FlowStateCodes.FlowStatus.CONNECTED
            }
            JustinBleService.ACTION_DATA_AVAILABLE -> {
                callbackProxy.onOperationResult(OperationResultData(data.orEmpty().hexToBytes()))
                // Only tears down: the proxy drops this error, since the run has its result.
                finishExecution(JustinException(400))
            }
            JustinBleService.ACTION_GATT_DISCONNECTED -> finishExecution(JustinException(400))
        }
    }
}

object BluetoothUtils {
    fun isBluetoothSupported(context: Context) =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    @Suppress("DEPRECATION")
    fun isBluetoothEnabled() = android.bluetooth.BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
}

enum class BleVersion { VERSION_BLE_1, VERSION_BLE_2 }

enum class PayloadVersion { VERSION_BLE_1, VERSION_BLE_2 }

class PayloadData(val data: ByteArray, val version: PayloadVersion)

interface ActivityCallback {
    fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?)
    fun onActivityDestroyed(activity: android.app.Activity)
    fun onActivityPaused(activity: android.app.Activity)
    fun onActivityResumed(activity: android.app.Activity)
    fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle)
    fun onActivityStarted(activity: android.app.Activity)
    fun onActivityStopped(activity: android.app.Activity)
}
