package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.evrivo.developmentkit.AppIdentity;

import gatt.GattStep;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * The broker engine of one lock: opens the GATT link (GattConnectionManager), subscribes to the data
 * characteristic, authenticates with the request's PIN, then runs one operation at a time. Commands go
 * out in frames on the write characteristic; after the last frame the status characteristic tells which
 * frames the lock misses (ResendRequest), and those are sent again. Answers come back in frames on the
 * data characteristic (CharacteristicHandler). The wire format is in {@link DeviceCommand}.
 *
 * Link states: 1 closed, 2 connecting, 3 link up (not authenticated), 5 authenticated. As the setup
 * callback of an operation, onStep(status) ends the operation with that status.
 */
public class BleDevice implements BrokerStepCallback {
    public static final UUID SERVICE_UUID = UUID.fromString("7a3c0001-52e1-4b8f-9d06-1f2e3d4c5b6a");
    public static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("7a3c0002-52e1-4b8f-9d06-1f2e3d4c5b6a");
    public static final UUID STATUS_CHARACTERISTIC_UUID = UUID.fromString("7a3c0003-52e1-4b8f-9d06-1f2e3d4c5b6a");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("7a3c0004-52e1-4b8f-9d06-1f2e3d4c5b6a");

    public final BlePeripheral connection;
    public TRDevice device;
    public int state = 1;
    // The PIN the link was authenticated with
    public String authenticatedPin;
    public boolean busy;
    public GattConnectionManager gatt;
    public BluetoothGattCharacteristic dataCharacteristic;
    public BluetoothGattCharacteristic statusCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    public ConnectedListener authenticateHandler;
    public ResponseListener responseHandler;
    public ErrorCallback failureHandler;
    public SessionState session = new SessionState();
    public final Link callback = new Link();
    public BrokerRequestState requestState;
    public BrokerRequestState.Options options;
    public int sendPacketLimit = 16;
    public int receivePacketLimit = 16;

    // Receive side, kept by CharacteristicHandler
    public int receivedByteCount;
    public int receivedPacketMask;
    public byte[] receiveBuffer;
    public CompletionCallback receiveCallback;
    // Send side: the frames of the last message and the mask of those the lock misses
    public byte[][] sentFrames;
    public int missingPackets;
    // The lock's answers of the last message that reported missing frames
    public int invalidFrameAcks;

    // The running operation
    public ReadyCallback ready;
    public ErrorReporter reporter;
    public boolean ownsLink;
    public ConnectedListener cancelListener;
    public int connectAttempt;

    public BleDevice(BlePeripheral connection) {
        this.connection = connection;
    }

    /** The device while it is authenticated, else null. */
    public TRDevice getDevice() {
        return this.state == 5 ? this.device : null;
    }

    public void setOptions(BrokerRequestState.Options options) {
        this.options = options;
    }

    /** Chunk bytes per frame: the ATT payload (MTU - 3) less the 2-byte frame header. */
    public int packetPayloadSize() {
        return this.connection.mtu - 5;
    }

    /**
     * Runs an operation on the device: links and authenticates when needed, then ready.onReady(device,
     * setup); the operation ends when it calls setup.onStep(status), and reporter.onError(error or null)
     * is told. A device without a connection or busy with another request is reported at once.
     */
    public static void connect(TRDevice device, BrokerRequestState requestState, int sendPacketLimit, int receivePacketLimit, ReadyCallback ready, ErrorReporter reporter) {
        BleDevice bleDevice = device == null || device.bleConnection == null ? null : BleDeviceRegistry.getOrCreate(device.bleConnection, requestState.request);
        if (bleDevice == null || bleDevice.busy) {
            ErrorReporter.safeInvoke(reporter, TRError.operationError("connect", bleDevice == null ? "The device has no BLE connection" : "The device is busy"), null);
            return;
        }
        bleDevice.sendPacketLimit = sendPacketLimit;
        bleDevice.receivePacketLimit = receivePacketLimit;
        bleDevice.ready = ready;
        bleDevice.reporter = reporter;
        bleDevice.beginRequest(requestState, true);
    }

    /**
     * Starts a request: opens the link when closed, authenticates when not yet authenticated. For an
     * operation the ready callback runs next; otherwise the authenticate handler is told.
     */
    public void beginRequest(BrokerRequestState requestState, boolean operation) {
        this.requestState = requestState;
        this.busy = true;
        if (requestState.device != null) {
            this.device = requestState.device;
        }
        if (!operation) {
            this.ready = null;
            this.reporter = null;
        }
        this.ownsLink = operation && this.state == 1 && !keepsLink();
        DKOperationAuthentication auth = requestState.request == null ? null : requestState.request.pin;
        if (this.state == 1) {
            this.connectAttempt = 0;
            openLink();
        } else if (this.state == 3 || auth != null && auth.code != null && !auth.code.equals(this.authenticatedPin)) {
            // An operation with another PIN than the link's authenticates again with its own.
            authenticate();
        } else {
            onLinkReady();
        }
    }

    /** Whether the link stays open after an operation that opened it. */
    protected boolean keepsLink() {
        return false;
    }

    /** Told when the link is authenticated (true) or closed (false): the device's connection state follows. */
    protected void onLinkChanged(boolean up) {
        if (this.device != null) {
            this.device.connectionState = up ? (keepsLink() ? TRDevice.TRDeviceConnectionState.Tethered : TRDevice.TRDeviceConnectionState.Connected) : TRDevice.TRDeviceConnectionState.Disconnected;
        }
    }

    /** The BTLE message timeout of the request (ms), used for each step of a message and each answer. */
    public final long messageTimeout() {
        return this.requestState == null ? 10000 : this.requestState.btleMessageTimeout;
    }

    public final String bucket(String suffix) {
        return String.format(Locale.US, "%s_%s", this.connection.bucketPrefix(), suffix);
    }

    private void openLink() {
        this.state = 2;
        if (this.device != null) {
            this.device.connectionState = TRDevice.TRDeviceConnectionState.Connecting;
        }
        this.session = new SessionState();
        this.session.startTime = System.currentTimeMillis();
        final GattConnectionManager link = new GattConnectionManager(this.connection);
        this.gatt = link;
        link.connect(TRFramework.sharedInstance().context, this.requestState.connectTimeout, (peripheral, error) -> onLinkUp(link), (peripheral, error) -> onLinkDown(link, error));
    }

    private void onLinkUp(final GattConnectionManager link) {
        final long timeout = this.requestState.commSetupTimeout;
        link.discoverServices(timeout, (peripheral, error) -> {
            BluetoothGattService service = error == null && link.gatt != null ? link.gatt.getService(SERVICE_UUID) : null;
            if (service == null) {
                fail(linkError(error != null ? error : GattStep.failed("discoverServices")));
                return;
            }
            this.dataCharacteristic = service.getCharacteristic(DATA_CHARACTERISTIC_UUID);
            this.statusCharacteristic = service.getCharacteristic(STATUS_CHARACTERISTIC_UUID);
            this.writeCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
            link.setNotifyState(this.dataCharacteristic, true, timeout, new CharacteristicHandler(this, 0), (peripheral2, characteristic, error2) -> {
                if (error2 != null) {
                    fail(linkError(error2));
                    return;
                }
                this.state = 3;
                onLinkChanged(true);
                // The lock is given the post-connect sleep before the first command.
                WatchdogRegistry.start(bucket("PostConnectSleep"), this.requestState.postConnectSleepTime, null, (timer, userInfo) -> authenticate());
            });
        });
    }

    private void authenticate() {
        DKOperationAuthentication auth = this.requestState.request == null ? null : this.requestState.request.pin;
        if (auth == null || auth.code == null) {
            // A connection request without a PIN stops at the open link.
            onLinkReady();
            return;
        }
        send(DeviceCommand.Authenticate.message(auth.code.getBytes(StandardCharsets.US_ASCII)), DeviceCommand.Authenticate.code, (status, data) -> {
            if (status != 0) {
                fail(statusError("authenticate", status));
                return;
            }
            this.state = 5;
            this.authenticatedPin = auth.code;
            onLinkChanged(true);
            onLinkReady();
        });
    }

    private void onLinkReady() {
        ReadyCallback ready = this.ready;
        this.ready = null;
        if (ready != null) {
            ready.onReady(this, this);
            return;
        }
        this.busy = false;
        // Answers no command waits for go to the response handler while the link is idle.
        this.receiveCallback = (error, data) -> {
            if (error == null && this.responseHandler != null) {
                this.responseHandler.onResponse(data.length > 1 ? data[1] & 0xFF : DeviceCommand.STATUS_BAD_ANSWER, data);
            }
        };
        ConnectedListener handler = this.authenticateHandler;
        if (handler != null) {
            handler.onConnected(this);
        }
    }

    /** Ends the running operation with the status of its last step. */
    @Override
    public void onStep(int status) {
        if (this.ownsLink) {
            close();
        }
        report(status == 0 ? null : statusError("operation", status));
    }

    private void report(TRError error) {
        this.busy = false;
        this.ready = null;
        this.receiveCallback = null;
        WatchdogRegistry.cancel(bucket("ReceiveWatchdog"));
        ErrorReporter reporter = this.reporter;
        this.reporter = null;
        if (reporter != null) {
            ErrorReporter.safeInvoke(reporter, error, null);
        } else if (error != null && this.failureHandler != null) {
            this.failureHandler.onFailed(this);
        }
    }

    private void fail(TRError error) {
        close();
        report(error);
    }

    /** Drops the link at once; its end is not reported again, so a pending cancel is told here. */
    private void close() {
        GattConnectionManager link = this.gatt;
        ConnectedListener cancelled = this.cancelListener;
        this.gatt = null;
        this.cancelListener = null;
        this.state = 1;
        this.ownsLink = false;
        onLinkChanged(false);
        if (link != null) {
            link.disconnect(null);
        }
        if (cancelled != null) {
            cancelled.onConnected(this);
        }
    }

    private void onLinkDown(GattConnectionManager link, GattStep error) {
        if (link != this.gatt) {
            return;
        }
        int was = this.state;
        this.gatt = null;
        this.state = 1;
        onLinkChanged(false);
        ConnectedListener cancelled = this.cancelListener;
        this.cancelListener = null;
        if (cancelled == null && was == 2 && ++this.connectAttempt < this.requestState.connectAttempts) {
            openLink();
            return;
        }
        if (this.busy) {
            report(cancelled != null ? new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled) : linkError(error != null ? error : GattStep.notConnected()));
        }
        if (cancelled != null) {
            cancelled.onConnected(this);
        }
    }

    /**
     * The lock restarts (after a firmware flash): the link is dropped without ending the running
     * operation, opened again when the timer named bucket fires after wait ms, and authenticated;
     * then next runs as the operation's ready callback.
     */
    public void restart(String bucket, long wait, ReadyCallback next) {
        boolean owned = this.ownsLink;
        close();
        this.ready = next;
        WatchdogRegistry.start(bucket, wait, null, (timer, userInfo) -> {
            this.ownsLink = owned;
            this.connectAttempt = 0;
            openLink();
        });
    }

    /**
     * Closes the link; a running request ends with a user-cancelled error, then listener is told.
     * False when there is no link to cancel.
     */
    public boolean cancel(ConnectedListener listener) {
        GattConnectionManager link = this.gatt;
        if (link == null) {
            return false;
        }
        this.cancelListener = listener;
        link.disconnect(null);
        return true;
    }

    public static TRError statusError(String operation, int status) {
        return TRError.operationError(operation, String.format(Locale.US, "The lock answered status %d", status));
    }

    public static TRError linkError(GattStep error) {
        return TRError.operationError("bluetooth", String.valueOf(error));
    }

    // region Messages

    public void sendCommand(DeviceCommand command, ResponseListener listener) {
        send(command.message(new byte[0]), command.code, listener);
    }

    public void sendRequest(BrokerRequest request, ResponseListener listener) {
        send(request.message(), request.responseCode, listener);
    }

    /**
     * Sends a message and hands the answer to listener (status, answer); an answer with another code
     * gives STATUS_BAD_ANSWER. A link failure or timeout ends the operation instead.
     */
    private void send(byte[] message, int answerCode, ResponseListener listener) {
        byte[][] frames = DeviceCommand.frames(message, packetPayloadSize());
        if (this.gatt == null || frames.length > this.sendPacketLimit) {
            fail(this.gatt == null ? linkError(GattStep.notConnected()) : TRError.operationError("send", "Message too long"));
            return;
        }
        this.sentFrames = frames;
        this.missingPackets = 0;
        this.invalidFrameAcks = 0;
        this.receivedByteCount = 0;
        this.receivedPacketMask = 0;
        this.receiveCallback = (error, data) -> {
            WatchdogRegistry.cancel(bucket("ReceiveWatchdog"));
            if (error != null) {
                fail(linkError(error));
            } else if (data.length < 2 || (data[0] & 0xFF) != answerCode) {
                listener.onResponse(DeviceCommand.STATUS_BAD_ANSWER, data);
            } else {
                listener.onResponse(data[1] & 0xFF, data);
            }
        };
        WatchdogRegistry.start(bucket("ReceiveWatchdog"), messageTimeout(), null, (timer, userInfo) -> receiveFailed(GattStep.timeout()));
        writeFrames((1 << frames.length) - 1, 0);
    }

    /** Writes the frames whose bit is set in mask, one after the other, then asks which the lock misses. */
    private void writeFrames(final int mask, int index) {
        GattConnectionManager link = this.gatt;
        byte[][] frames = this.sentFrames;
        while (index < frames.length && (mask >> index & 1) == 0) {
            index++;
        }
        if (link == null) {
            return;
        }
        long timeout = messageTimeout();
        if (index >= frames.length) {
            new ResendRequest(this, (peripheral, error) -> receiveFailed(error), timeout, true).onComplete(this.connection, null);
            return;
        }
        final int next = index + 1;
        link.writeCharacteristic(this.writeCharacteristic, frames[index], timeout, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (peripheral, characteristic, error) -> {
            if (error != null) {
                receiveFailed(error);
            } else {
                writeFrames(mask, next);
            }
        });
    }

    /**
     * Sends again the frames the lock reported missing (none: the answer is awaited); past the
     * invalid-frame-ack limit of the request the receive fails instead.
     */
    public void resendMissingPackets() {
        if (this.missingPackets != 0 && this.sentFrames != null && this.receiveCallback != null) {
            if (++this.invalidFrameAcks > this.requestState.invalidFrameAckLimit) {
                onReceiveFailed();
                return;
            }
            writeFrames(this.missingPackets, 0);
        }
    }

    public void readCharacteristic(BlePeripheral peripheral, BluetoothGattCharacteristic characteristic, long timeout, boolean retry, CharacteristicCallback callback, ResendHandler fallback) {
        GattConnectionManager link = this.gatt;
        if (link == null) {
            fallback.onComplete(peripheral, GattStep.notConnected());
            return;
        }
        link.readCharacteristic(characteristic, timeout, (peripheral2, characteristic2, error) -> {
            if (error == null) {
                callback.onCharacteristicResult(peripheral2, characteristic2, null);
            } else if (retry) {
                readCharacteristic(peripheral2, characteristic, timeout, false, callback, fallback);
            } else {
                fallback.onComplete(peripheral2, error);
            }
        });
    }

    /** A frame could not be taken: the answer being received fails. */
    public void onReceiveFailed() {
        receiveFailed(GattStep.failed("receive"));
    }

    private void receiveFailed(GattStep error) {
        WatchdogRegistry.cancel(bucket("MissingPacketTimer"));
        CompletionCallback completion = this.receiveCallback;
        this.receiveCallback = null;
        if (completion != null) {
            completion.onComplete(error, null);
        }
    }

    /** Part of an answer is still missing: it must arrive within the message timeout. */
    public void awaitRemainingPackets() {
        WatchdogRegistry.start(bucket("MissingPacketTimer"), messageTimeout(), null, (timer, userInfo) -> receiveFailed(GattStep.timeout()));
    }

    // endregion

    // region Lock operations

    public void readConfig(BrokerListener listener) {
        new ConfigReadStepCallback(this, new TRBrokerConfig(), listener, 0).onStep(0);
    }

    /** Writes the config entries; next hears the status. */
    public void writeConfig(TRBrokerConfig config, BrokerStepCallback next) {
        BrokerRequest request = new BrokerRequest(DeviceCommand.WriteConfigEntries.code, DeviceCommand.WriteConfigEntries.code);
        request.append(config.configEntries.size());
        for (Integer value : config.configEntries) {
            request.append(value);
        }
        sendRequest(request, new results.ResultCallback(0, (status, data) -> next.onStep(status)));
    }

    public void readMemory(long address, int size, MemoryReadCallback callback) {
        BrokerRequest request = new BrokerRequest(DeviceCommand.ReadMemory.code, DeviceCommand.ReadMemory.code);
        request.append((int) address).append(new byte[]{(byte) size});
        ReadMemoryCallback check = new ReadMemoryCallback(this, address, size, callback);
        sendRequest(request, (status, data) -> check.onReadComplete(status, status == 0 ? AppIdentity.subArray(2, data.length - 2, data) : null));
    }

    public void writeMemory(long address, byte[] data, BrokerStepCallback next) {
        BrokerRequest request = new BrokerRequest(DeviceCommand.WriteMemory.code, DeviceCommand.WriteMemory.code);
        request.append((int) address).append(data);
        sendRequest(request, (status, answer) -> next.onStep(status));
    }

    public void requestInfo(BeaconInfoType type, MemoryReadCallback callback) {
        readMemory(type.address, type.size, callback);
    }

    /**
     * Reads up to max audit-log records from record start, in answers of at most
     * AUDIT_RECORDS_PER_ANSWER records, into the request state; progress hears the running total and
     * done the status.
     */
    public void readAuditLog(int max, int start, AuditLogProgressListener progress, BrokerStepCallback done) {
        ArrayList<DKAuditLogRecord> records = new ArrayList<>();
        this.requestState.auditLogRecords = records;
        readAuditLogAnswer(max, start, records, progress, done);
    }

    private void readAuditLogAnswer(int max, int start, ArrayList<DKAuditLogRecord> records, AuditLogProgressListener progress, BrokerStepCallback done) {
        BrokerRequest request = new BrokerRequest(DeviceCommand.ReadAuditLog.code, DeviceCommand.ReadAuditLog.code);
        request.append(start + records.size()).append(new byte[]{(byte) Math.min(max - records.size(), DeviceCommand.AUDIT_RECORDS_PER_ANSWER)});
        sendRequest(request, (status, data) -> {
            ReadResponsePacket header = new ReadResponsePacket();
            if (status != 0 || !header.parse(AppIdentity.subArray(2, data.length - 2, data)) || data.length != 8 + header.count * DeviceCommand.AUDIT_RECORD_SIZE) {
                BrokerStepCallback.dispatch(done, status != 0 ? status : DeviceCommand.STATUS_BAD_ANSWER);
                return;
            }
            for (int offset = 8; offset < data.length; offset += DeviceCommand.AUDIT_RECORD_SIZE) {
                DKAuditLogRecord record = new DKAuditLogRecord();
                record.deviceTimestamp = com.evrivo.developmentkit.ByteFields.readUInt32(1, offset, data) * 1000L;
                record.keySerial = com.evrivo.developmentkit.ByteFields.readUInt32(1, offset + 4, data);
                record.operationCode = com.evrivo.developmentkit.ByteFields.readUInt8(offset + 8, data);
                record.brokerReferenceTime = header.timestamp * 1000L;
                if (this.device != null && this.device.advertisement != null) {
                    record.deviceSerial = this.device.advertisement.serialNumber;
                }
                records.add(record);
            }
            AuditLogProgressListener.notifyTotalRead(progress, records.size());
            if (header.status == 1 && header.count > 0 && records.size() < max) {
                readAuditLogAnswer(max, start, records, progress, done);
            } else {
                BrokerStepCallback.dispatch(done, 0);
            }
        });
    }

    /**
     * Sends the images of the request's firmware set one after the other (FlashBegin, FlashData chunks,
     * FlashEnd with the image version); progress runs after each answer, with request.progress the
     * part of all image bytes sent. done hears the status.
     */
    public void flashFirmware(TRDeviceFlashRequest request, Runnable progress, BrokerStepCallback done) {
        int total = 0;
        for (int index = 0; index < request.firmwareSet.images.size(); index++) {
            byte[] image = ServerClient.readFirmwareImage(request.firmwareSet.guid, index);
            if (image == null) {
                done.onStep(DeviceCommand.STATUS_BAD_ARGUMENT);
                return;
            }
            total += image.length;
        }
        flashImage(request, 0, -1, 0, total, progress, done);
    }

    private void flashImage(TRDeviceFlashRequest request, int index, int offset, int sent, int total, Runnable progress, BrokerStepCallback done) {
        if (index == request.firmwareSet.images.size()) {
            done.onStep(0);
            return;
        }
        byte[] image = ServerClient.readFirmwareImage(request.firmwareSet.guid, index);
        TRComponentVersion version = request.firmwareSet.images.get(index).componentVersion;
        BrokerRequest message;
        int next;
        if (offset < 0) {
            message = new BrokerRequest(DeviceCommand.FlashBegin.code, DeviceCommand.FlashBegin.code).append(DeviceCommand.u32(image.length));
            next = 0;
        } else if (offset < image.length) {
            next = Math.min(image.length, offset + DeviceCommand.FLASH_CHUNK);
            message = new BrokerRequest(DeviceCommand.FlashData.code, DeviceCommand.FlashData.code).append(java.util.Arrays.copyOfRange(image, offset, next));
        } else {
            message = new BrokerRequest(DeviceCommand.FlashEnd.code, DeviceCommand.FlashEnd.code).append(new byte[]{(byte) (version == null ? 0 : version.major), (byte) (version == null ? 0 : version.minor)});
            next = -2;
        }
        int sentNow = sent + (offset >= 0 && next >= 0 ? next - offset : 0);
        sendRequest(message, (status, data) -> {
            if (request.isCancelled()) {
                // cancelFlash closes the link, which ends the operation as cancelled.
                return;
            }
            if (status != 0) {
                done.onStep(status);
                return;
            }
            request.progress = total == 0 ? 1f : (float) sentNow / total;
            progress.run();
            if (next == -2) {
                flashImage(request, index + 1, -1, sentNow, total, progress, done);
            } else {
                flashImage(request, index, next, sentNow, total, progress, done);
            }
        });
    }

    // endregion

    /** What the session knows of the lock: callback.deviceState.lockInfo.module.moduleCode. */
    public static final class Link {
        public final DeviceState deviceState = new DeviceState();
    }

    public static final class DeviceState {
        public final LockInfo lockInfo = new LockInfo();
    }

    public static final class LockInfo {
        public final Module module = new Module();
    }

    public static final class Module {
        public int moduleCode;
    }
}
