package com.oblevex.justinmobile.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.ble.internal.BleServiceEventManager
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * Base for BLE flows. It connects to the device, registers for BLE events, hands each event to
 * onAction, and reports one outcome per run through callbackProxy.
 */
internal abstract class BaseMasterFlow(
    var context: Context,
    var bleService: JustinBleService,
    device: JustinBluetoothDevice
) :
    MasterFlowController, BleEventListener {

    // <editor-fold defaultstate="collapsed" desc="Private attributes">
    private var device: JustinBluetoothDevice
    private val logger = LoggerFactory.getLogger(BaseMasterFlow::class.java)
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Protected attributes">
    var state: FlowState = FlowState()

    var listener: StateListener<FlowState?>? = null

    var flags: ConnectionState = ConnectionState()

    private var callback: FlowCallback? = null

    var operation: FlowOperation? = null

    var digitalKey: DigitalKey? = null
    // </editor-fold>

    init {
        this.device = device
    }

    /**
     * Callback proxy that forwards results to the caller only while the flow is running.
     */
    val callbackProxy: FlowCallback = object : FlowCallback {
        override fun retrieveDigitalKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey? {
            // When no flow is running, the caller is not asked for a key and null is returned.
            return if (flags.isRunning) {
                callback?.retrieveDigitalKey(digitalKeyRetrieveParams)
            } else {
                null
            }
        }

        // Clearing isRunning before forwarding means the caller gets only the first result or
        // error of a run. Any later report is dropped.
        override fun onOperationResult(opResultReportData: OperationResultData) {
            if (flags.isRunning) {
                flags.isRunning = false
                callback?.onOperationResult(opResultReportData)
            }
        }

        override fun onError(ex: JustinException, retryWith: DigitalKey?) {
            if (flags.isRunning) {
                flags.isRunning = false
                callback?.onError(ex, retryWith)
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Helpers">
    @JvmOverloads
    fun finishExecution(
        justinException: JustinException,
        forceDisconnect: Boolean = true,
        retryWith: DigitalKey? = null
    ) {
        // The listener is removed before disconnecting, so no further actions reach onAction
        // during teardown.
        logger.debug("Finishing execution with $justinException and force $forceDisconnect")

        // Clear stored digital key
        digitalKey = null

        // Unregister from internal manager
        unregisterListener()
        state.status = FlowStateCodes.FlowStatus.IDLE // Clear state for future processes

        // If we are asked to disconnect the BLE connection
        if (forceDisconnect) {
            logger.debug("tryDisconnectGattIfConnected")
            // Teardown errors are swallowed so that the error report below is always attempted.
            try {
                bleService.disconnect()
                bleService.close()
            } catch (ex: Exception) {
                // Do nothing
            }
        }
        // This goes through the proxy, so nothing is reported if the run was cancelled or already
        // delivered a result.
        callbackProxy.onError(justinException, retryWith)
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="MasterFlowController interface">
    override fun startFlow(digitalKey: DigitalKey?, retryCount: Int, callback: FlowCallback) {
        // This must be set first, because the proxy drops every report while isRunning is false,
        // including a connect failure raised below.
        flags.isRunning = true
        flags.isConnected = false
        this.digitalKey = digitalKey
        this.callback = callback
        operation = null

        // Clear state and then prepare internal structures to execute a specific flow
        logger.debug("Starting flow version ")
        resetFlow()

        // Flow initialization
        prepareFlow()
        // This runs after the subclass hooks, so every run starts with a cleared state in IDLE.
        state.clear()
        state.status = FlowStateCodes.FlowStatus.IDLE

        // Notify caller
        listener?.onStateChanged(true, state)

        // First step: Connect to device
        var bleStartSuccess = false // Fail by default
        // The address is read here, so a device passed to setDevice is used from the next run.
        val deviceAddress = device.address

        // Check MAC address
        val empty = deviceAddress.isEmpty()

        // An empty MAC address counts as an error, otherwise try to connect;
        // on failure let the flow state machine handle a disconnection
        if (!empty && bleService.connect(deviceAddress)) {
            bleStartSuccess = true
        }
        // A failed connect, or one skipped because the address is empty, is first handed to the
        // state machine as a disconnect action. Only if that is not handled does the flow end with
        // error 400, and it does not register for events.
        if (!bleStartSuccess &&
            !state.handleAction(FlowStateCodes.FlowAction.disconnect)
        ) {
            // If there was a connectivity issue, just stop the process and notify the error to the caller
            finishExecution(JustinException(400))
            return
        }

        // Register with Central Bluetooth to receive peripheral events
        unregisterListener()
        // Registration comes last, after the connect attempt. The line above drops any
        // registration left from an earlier run.
        BleServiceEventManager.register(this)
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="BleEventListener interface">
    override fun dispatchAction(action: String, data: String?) {
        onAction(action, data)
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="MasterFlowController interface">
    override fun setDevice(justinBluetoothDevice: JustinBluetoothDevice) {
        device = justinBluetoothDevice
    }

    /**
     * Stops the run silently. The callback is dropped and isRunning is cleared, so no result or
     * error reaches the caller. Disconnect failures are ignored.
     */
    override fun cancel() {
        logger.debug("Canceling MasterDeviceManager processes...")
        flags.isRunning = false
        flags.isConnected = false
        unregisterListener()
        callback = null
        digitalKey = null
        logger.debug("tryDisconnectGattIfConnected")
        try {
            bleService.disconnect()
            bleService.close()
        } catch (ex: Exception) {
            // Do nothing
        }
        state.status = FlowStateCodes.FlowStatus.IDLE
        if (operation != null) {
            operation!!.cancel()
        }
        logger.debug("MasterDeviceManager processes cancelled")
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Class helpers">
    /**
     * Subclasses must override this method in order to identify specific behaviour of each flow
     */
    abstract fun resetFlow()

    /**
     * Subclasses prepare their flow-specific structures here
     */
    abstract fun prepareFlow()

    /**
     * Subclasses must implement some specific behavior depending on each action and current state
     */
    abstract fun onAction(action: String, data: String?)

    /**
     * Unregisters this listener from the BLE service event manager
     */
    fun unregisterListener() {
        BleServiceEventManager.unregister(this)
    }
    // </editor-fold>
}
