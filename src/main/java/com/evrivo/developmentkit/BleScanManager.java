package com.evrivo.developmentkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class BleScanManager {
    public static BleScanManager instance;
    // service UUID bytes that must appear in the advertised 16-bit UUID list
    public static final byte[] serviceUuidBytes = { 1, 83 };
    public final Context       context;
    public final ArcBlue       arcBlue;
    public final BleController session;
    public BluetoothAdapter      adapter;
    public BluetoothLeScanner    scanner;
    public volatile boolean scanning      = false;
    public volatile boolean scanActive    = false;
    public volatile boolean processing    = false;
    /** currently chosen device. */
    public BleDevice selectedDevice;
    /** discovered devices. */
    public final ArrayList      devices = new ArrayList();
    public int  scanMode = 1;                  // ScanSettings scan mode
    public long lastToastTime      = 0L;
    public long lastErrorToastTime = 0L;
    public ArrayList      scanFilters;
    public final GattConnectTask     stopScanTask = new GattConnectTask(this, 1);
    public final ScanResultCallback scanCallback = new ScanResultCallback(this);
    public Handler stopHandler;
    public final GattConnectTask     scanTimeoutTask = new GattConnectTask(this, 2);
    public Handler mainHandler;

    public volatile Object lock = new Object();
    public volatile String lastDeviceKey;

    public BleScanManager(Context context, ArcBlue arcBlue) {
        this.context  = context;
        this.arcBlue  = arcBlue;
        VcardManager vcardManager = arcBlue.getVcardManager();
        if (BleController.instance == null) {
            BleController.instance = new BleController(context, arcBlue, this, vcardManager);
        }
        this.session = BleController.instance;
        initScanner();

        if (mainHandler == null) {
            mainHandler = new Handler(context.getMainLooper());
        }
        if (scanMode != 1) {
            scanMode = 1;
            if (scanning) { stopScan(); startScan(); }
        }
        try {
            mainHandler.removeCallbacks(scanTimeoutTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mainHandler.postDelayed(scanTimeoutTask, 30000L);

        if (ErrorReporter.scanEnabledState == -1) {
            ErrorReporter.scanEnabledState = arcBlue.context
                    .getSharedPreferences(ErrorReporter.prefsName, 0)
                    .getBoolean(ErrorReporter.keyScanEnabled, false) ? 1 : 0;
        }
        if (ErrorReporter.scanEnabledState == 1) {
            startScan();
        }
    }

    public static void handleScanRecord(BleScanManager scanner, BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            boolean sawMfg = false;
            boolean sawServiceUuid = false;
            byte[] mfgData = null;
            for (Object item : TlvParser.INSTANCE.parse(scanRecord)) {
                AdStructure ad = (AdStructure) item;
                int type = ad.type;
                byte[] data = ad.data;
                // Manufacturer-specific data (0xFF) must be 12 bytes starting with 0xBC 0x51;
                // the bytes after that marker are kept.
                if (type == 0xFF) {
                    if (data == null || data.length != 12) return;
                    int first  = (data[0] < 0) ? data[0] + 256 : data[0];
                    int second = (data[1] < 0) ? data[1] + 256 : data[1];
                    if (first != 0xBC || second != 0x51) return;
                    mfgData = Util.slice(2, 10, data);
                    sawMfg = true;
                    continue;
                }
                if (type == 0x03) {                       // 16-bit service UUID list
                    if (!Util.bytesMatch(data, serviceUuidBytes)) {
                        return;
                    }
                    sawServiceUuid = true;
                }
            }
            if (sawMfg && sawServiceUuid) {
                scanner.onDeviceFound(device, rssi, mfgData);
            }
        } catch (Exception e) {
            // malformed scan records are ignored
        }
    }

    public final void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        int i;
        for (i = 0; i < devices.size(); i++) {
            if (((BleDevice) devices.get(i)).device.getAddress().equals(device.getAddress())) {
                BleDevice existing = (BleDevice) devices.get(i);
                // Back at the last access's reader after leaving its range: the repeat guard lifts.
                if (!existing.isInRange() && existing.getKey().equals(lastDeviceKey)) session.allowRepeat = true;
                if (rssi >= -99 && rssi <= -3) {
                    existing.refresh();
                    existing.device = device;
                    existing.updatePayload(scanRecord);
                    if (rssi <= -3 && rssi >= -99) {
                        // keep the last six RSSI readings
                        if (existing.rssiHistory.size() < 6) {
                            existing.rssiHistory.add(Integer.valueOf(rssi));
                        } else {
                            existing.recentlyDiscovered = false;
                            existing.rssiHistory.remove(0);
                            existing.rssiHistory.add(Integer.valueOf(rssi));
                        }
                    }
                    existing.payload = scanRecord;
                }
                Context  context = this.context;
                new Handler(context.getMainLooper()).postDelayed(new DeviceEventNotifier( existing, 2), 1L);
                int j = getScanState();
                if (j == 77) {
                    ArrayList devicesToSort = this.devices;
                    if (devicesToSort != null && devicesToSort.size() != 0) {
                        Collections.sort(devicesToSort, new androidx.constraintlayout.motion.widget.c(this, 12));
                    }
                } else if (j == 0) {
                    ArrayList devicesToSort = this.devices;
                    if (devicesToSort != null && devicesToSort.size() != 0) {
                        Collections.sort(devicesToSort, new androidx.constraintlayout.motion.widget.c(this, 12));
                    }
                    processing      = true;
                    boolean matches;
                    boolean nfcPreferred;
                    ArrayList list;
                    Iterator    ieIt;
                    BleDevice   ieDev;
                    selectedDevice = null;
                    ieIt  = this.devices.iterator();
                    list  = null;
                    // First pass: tap (signal strength) selection, skipped for readers handled over NFC.
                    while (true) {
                        if (!ieIt.hasNext()) break;
                        ieDev = (BleDevice) ieIt.next();
                        if (!ieDev.isValid()) continue;
                        if (ieDev.readMode < 2) {
                            Context deviceContext = ieDev.context;
                            if (deviceContext.getSharedPreferences(ErrorReporter.prefsName, 0).getBoolean(ErrorReporter.keyNfcPreferred, true)) {
                                Object systemService = deviceContext.getSystemService("nfc");
                                matches = false;
                                if (systemService != null) {
                                    NfcAdapter adapter = ((NfcManager) systemService).getDefaultAdapter();
                                    matches = false;
                                    if (adapter != null) {
                                        matches = adapter.isEnabled();
                                    }
                                }
                                if (matches) {
                                    if (
                                            (ieDev.getReaderType() == 2 && ieDev.firmwareVersion >= 9) ||
                                                    (ieDev.getReaderType() == 3 && ieDev.firmwareVersion >= 5) ||
                                                    (ieDev.getReaderType() == 4 && ieDev.firmwareVersion >= 12)
                                    ) {
                                        matches = true;
                                    }
                                    else {
                                        matches = false;
                                    }
                                    nfcPreferred = matches;
                                }
                                else {
                                    nfcPreferred = matches;
                                }
                            }
                            else {
                                nfcPreferred = false;
                            }
                        }
                        else {
                            nfcPreferred = false;
                        }
                        if (!nfcPreferred) {
                            byte version = ieDev.firmwareVersion;
                            Context appContext = this.context;
                            if (version >= 8) {
                                matches = ieDev.isInRange() && ieDev.tapEnabled
                                        && ieDev.getSignalLevel(appContext) >= ieDev.getSignalThreshold(ieDev.readMode, ieDev.getThresholdProfile());
                            } else {
                                int mode = version != 8 ? (Util.isBitSet(ieDev.readMode, 0) ? 1 : 0) : ieDev.readMode;
                                int thresholdMode = mode == 0 ? 0 : 3;
                                matches = ieDev.isInRange() && ieDev.tapEnabled
                                        && ieDev.getSignalLevel(appContext) >= ieDev.getSignalThreshold(thresholdMode, ieDev.getThresholdProfile());
                            }
                        } else {
                            matches = false;
                        }
                        if (!matches) continue;
                        selectedDevice = ieDev;
                        list = this.arcBlue.getVcardManager().getMatchingCards(ieDev, false);
                        if (list != null && list.size() > 0) {
                            selectedDevice = ieDev.clone();
                            break;
                        }
                    }
                    int addToast = 0;
                    if (selectedDevice == null) {
                        processing       = false;
                        addToast = 6;
                    } else if (!isEligible()) {
                        processing  = false;
                        addToast = 1;
                    } else if (selectedDevice.getKey().equals(lastDeviceKey) && !session.allowRepeat) {
                        processing  = false;
                        addToast = 10;
                    } else if (list == null || list.size() == 0) {
                        processing  = false;
                        addToast = 50;
                    } else {
                        lastDeviceKey = selectedDevice.getKey();

                        BleController controller = session;
                        BleController.dispatching = true;
                        controller.accessInProgress = true;
                        scanActive                   = false;

                        ErrorReporter.dispatchAccess(context, list, 2);
                        addToast= 5;
                    }
                    if (addToast == 5 || addToast == 85) return;
                    showAccessToast(addToast);
                    // Second pass: hands-free selection by distance.
                    processing = true;
                    selectedDevice = null;
                    ieIt = this.devices.iterator();
                    list = null;
                    while (true) {
                        if (!ieIt.hasNext()) break;
                        ieDev = (BleDevice) ieIt.next();
                        if (!ieDev.isValid()) continue;
                        if (ieDev.isInRange() && ieDev.handsFreeEnabled && ieDev.handsFreeAllowed) {
                            int addRead;
                            int distance = ieDev.getDistance(this.context);
                            byte b = ieDev.handsFreeRange;
                            if (b != 0) {
                                if (b == 1) addRead = 200;
                                else if (b == 2) addRead = 300;
                                else if (b == 3) addRead = 400;
                                else if (b != 4) addRead = 0;
                                else addRead = 500;
                            } else {
                                addRead = 100;
                            }
                            matches = distance <= addRead;
                        } else {
                            matches = false;
                        }
                        if (!matches) continue;
                        selectedDevice = ieDev;
                        list = this.arcBlue.getVcardManager().getMatchingCards(ieDev, true);
                        if (list != null && list.size() > 0) {
                            selectedDevice = ieDev.clone();
                            break;
                        }
                    }

                    int addEls = 0;
                    if (selectedDevice == null) {
                        processing   = false;
                        addEls = 6;
                    } else if (!isEligible()) {
                        processing  = false;
                        addEls = 1;
                    } else if (selectedDevice.getKey().equals(lastDeviceKey) && !session.allowRepeat) {
                        processing  = false;
                        addEls = 10;
                    } else if (list == null || list.size() == 0) {
                        processing  = false;
                        addEls = 50;
                    } else {
                        lastDeviceKey = selectedDevice.getKey();

                        BleController controller = session;
                        BleController.dispatching = true;
                        controller.accessInProgress = true;
                        scanActive                   = false;
                        ErrorReporter.dispatchAccess(context, list, 3);
                        addEls = 5;
                    }

                    if (addEls == 5 || addEls == 85) return;
                    showAccessToast(addEls);
                    // Third pass: remote selection by distance.
                    processing = true;
                    selectedDevice = null;
                    ieIt = this.devices.iterator();
                    list = null;
                    while (true) {
                        if (!ieIt.hasNext()) break;
                        ieDev = (BleDevice) ieIt.next();
                        if (!ieDev.isValid()) continue;
                        if (ieDev.isInRange() && ieDev.remoteEnabled) {
                            int addOso;
                            int distance = ieDev.getDistance(ieDev.context);
                            byte b2 = ieDev.remoteRange;
                            if (b2 != 0) {
                                if (b2 == 1) addOso = 500;
                                else if (b2 != 2) addOso = 0;
                                else addOso = 1000;
                            } else {
                                addOso = 300;
                            }
                            matches = distance <= addOso;
                        } else {
                            matches = false;
                        }
                        if (!matches) continue;
                        selectedDevice = ieDev;
                        ArrayList candidates = this.arcBlue.getVcardManager().getMatchingCards(ieDev, true);
                        if (candidates != null  && candidates.size() > 0) {
                            selectedDevice = ieDev.clone();
                            list = candidates;
                            break;
                        }
                    }

                    int addOso = 1;
                    if (selectedDevice == null) {
                        processing   = false;
                        addOso = 6;
                    } else if (!isEligible()) {
                        processing = false;
                    } else if (selectedDevice.getKey().equals(lastDeviceKey) && !session.allowRepeat) {
                        processing  = false;
                        addOso = 10;
                    } else if (list != null && list.size() != 0) {
                        lastDeviceKey = selectedDevice.getKey();

                        BleController controller = session;
                        BleController.dispatching = true;
                        controller.accessInProgress = true;
                        scanActive                   = false;
                        ErrorReporter.dispatchAccess(context, list, 4);
                        addOso = 5;
                    } else {
                        processing  = false;
                        addOso = 50;
                    }

                    if (addOso != 5 && addOso != 85) {
                        showAccessToast(addOso);
                    }
                    return;
                }
                return;
            }
        }
        this.devices.add(new BleDevice(this.context, device, rssi, scanRecord, this.arcBlue));
        Context  context = this.context;
        BleDevice bleDevice = (BleDevice) devices.get(devices.size() - 1);
        new Handler(context.getMainLooper()).postDelayed(new DeviceEventNotifier( bleDevice, 1), 1L);
    }

    public final void scheduleStopScan() {
        GattConnectTask stopTask = stopScanTask;
        if (stopHandler == null) {
            stopHandler = new Handler(context.getMainLooper());
        }
        try {
            stopHandler.removeCallbacks(stopTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopHandler.postDelayed(stopTask, 3501);
    }

    public final BleDevice findDevice(Vcard vcard, byte type) {
        selectedDevice =null;
        for (BleDevice ieIt : (ArrayList<BleDevice>) devices) {
            if (!ieIt.isValid()) continue;
            if (!((vcard.getSiteCode()).equals(""+Util.toUnsigned(ieIt.siteCode)))) continue;
            byte cardType = type == -1 ? ieIt.cardType : type;
            boolean valid = false;
            if (ieIt.isInRange() && ieIt.cardEnabled && ieIt.cardType == cardType) {
                int add = 0;
                byte b = ieIt.cardRange;
                if (b != 0) {
                    if (b == 1) add = 1000;
                    else if (b == 2) add = 2000;
                    else if (b == 3) add = 9999;
                } else {
                    add = 500;
                }
                int c =ieIt.getDistance(ieIt.context);
                if (c <= add) { valid = true; }
            }
            if (valid || ieIt.recentlyDiscovered) {
                return ieIt.clone();
            }
        }
        return null;
    }

    public final void showAccessToast(int code) {
        if (System.currentTimeMillis() < lastToastTime + 2000L) return;
        Context  context = this.context;
        if (code == 50) {
            String message = context.getResources().getString( R.string.toast_contact_NoSiteCode);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            lastToastTime = System.currentTimeMillis();
        } else if (code == 79) {
            String message = context.getResources().getString( R.string.toast_phone_not_secured);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            lastToastTime = System.currentTimeMillis();
        }
    }

    /** Toast for visitor card refusals (codes 81-84). */
    public final void showErrorToast(int mode, int code) {
        if (System.currentTimeMillis() < lastErrorToastTime + 2000L) return;
        Context  context = this.context;
        String message;
        switch (code) {
            case 81:
                message = context.getResources().getString(R.string.toast_revoke_defunct);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                lastErrorToastTime = System.currentTimeMillis();
                break;
            case 82:
                message = context.getResources().getString(R.string.toast_card_inactive);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                lastErrorToastTime = System.currentTimeMillis();
                break;
            case 83:
                message = context.getResources().getString(R.string.toast_cards_inactive);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                lastErrorToastTime = System.currentTimeMillis();
                break;
            case 84:
                message = context.getResources().getString(R.string.toast_no_internet_visitor);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                lastErrorToastTime = System.currentTimeMillis();
                break;
            default:
                break;
        }
        if (mode == 5) {
            TaptapService.accessPending = false;
        }
    }

    /** access-request dispatch. */
    public final int requestAccess(int mode, List vcards, boolean bypass) {
        BleController session = this.session;
        if (selectedDevice == null) {
            session.accessInProgress = false;
            scanActive                   = true;
            processing                  = false;
            return -1;
        }
        // Server-time pre-check while an inactive visitor card is present.
        if (!bypass) {
            boolean hasVisitor = false;
            Iterator it = vcards.iterator();
            while (it.hasNext()) {
                Vcard vcard = (Vcard) it.next();
                if (vcard != null && vcard.isVisitor() && vcard.getState() == 0) {
                    hasVisitor = true;
                    break;
                }
            }
            if (hasVisitor && Util.isNetworkAvailable(context)) {
                Context androidcontext = context;
                RequestQueueHolder holder;
                synchronized (RequestQueueHolder.class) {
                    if (RequestQueueHolder.instance == null) {
                        RequestQueueHolder.instance = new RequestQueueHolder(androidcontext, 0);
                    }
                    holder = RequestQueueHolder.instance;
                }
                holder.getRequestQueue().add(
                        new StringRequest(0,
                                "https://" + context.getSharedPreferences(ErrorReporter.prefsName, 0)
                                        .getString(ErrorReporter.keyServerHost, "server.vendor.example")
                                        + "/api/MobileUtil/GetServerCurrentTime",
                                new VisitorListResponseListener(mode, this, vcards),
                                new ListErrorListener(mode, this, vcards)));
                return 85;
            }
        }
        // Visitor eligibility.
        boolean hasVisitor = false;
        Iterator it = vcards.iterator();
        while (it.hasNext()) {
            Vcard vcard = (Vcard) it.next();
            if (vcard != null && vcard.isVisitor()) { hasVisitor = true; break; }
        }
        if (hasVisitor) {
            Context  context = this.context;
            boolean revoked = context.getSharedPreferences(ErrorReporter.prefsName, 0)
                    .getBoolean(ErrorReporter.keyVisitorRevoked, false);
            int result = 81;
            int revoke;
            if (!revoked) {
                if (!Util.isFeatureEnabled(context, 380)) {
                    String now = Util.getCurrentUtcTimestamp();
                    // visitor cards are refused when the stored server time is more than an hour off
                    revoke = Util.getTimeDifferenceInMillis(context.getSharedPreferences(ErrorReporter.prefsName, 0)
                            .getString(ErrorReporter.keyServerTime, "1970-01-01T00:00:00.0000000Z")
                            .substring(0, 23) + "+0000", now) > 3600000L ? 81 : 0;
                } else {
                    revoke = 0;
                }
            } else {
                revoke = 81;
            }
            if (revoke != 0) {
                for (Vcard kCard : new ArrayList<Vcard>(vcards)) {
                    if (kCard != null && kCard.isVisitor()) vcards.remove(kCard);
                }
                if (vcards.isEmpty()) {
                    showErrorToast(mode, 81);
                    session.accessInProgress = false;
                    scanActive                   = true;
                    processing                  = false;
                } else {
                    result = 5;
                }
            } else {
                int inactiveCount = 0;
                for (Vcard kCard : new ArrayList<Vcard>(vcards)) {
                    if (kCard != null && kCard.isVisitor() && kCard.getState() == 0) {
                        vcards.remove(kCard);
                        inactiveCount++;
                    }
                }
                if (vcards.isEmpty()) {
                    if (!Util.isNetworkAvailable(this.context)) {
                        result = 84;
                        showErrorToast( mode, 84);
                        session.accessInProgress = false;
                        scanActive                   = true;
                        processing                  = false;
                    }
                    else if (inactiveCount > 1) {
                        result = 83;
                        showErrorToast( mode, 83);
                        session.accessInProgress = false;
                        scanActive                   = true;
                        processing                  = false;
                    }
                    else {
                        result = 82;
                        showErrorToast( mode, 82);
                        session.accessInProgress = false;
                        scanActive                  = true;
                        processing = false;
                    }
                } else {
                    result = 5;
                }
            }
            if (result != 5) return result;
        }
        // Grant path: haptic feedback (modes 1/5 are silent), then arm the connect.
        int permIdx = mode;
        if (permIdx != 5 && permIdx != 1) {
            Context  context = this.context;
            if (context.checkCallingOrSelfPermission("android.permission.VIBRATE") == 0) {
                Vibrator vibrator =
                        (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(80L);
                }
            }
        }
        BleController.connecting = true;
        session.timeoutHandler.postDelayed(session.timeoutTask, 10000L);
        session.state = 99;
        session.allowRepeat = false;
        session.ready = false;

        session.readCallback = new BlockTransferState(0);
        session.readCallback.previousByte = 64;
        session.readCallback.pending = vcards;
        if (session.vcardManager == null) {
            session.vcardManager = this.arcBlue.getVcardManager();
        }
        this.arcBlue.getVcardManager().setBusy(true);
        Context  context = this.context;
        // 16 random bytes; from offset 8 they are overwritten with the phone id,
        // masked by a keystream seeded from the first byte.
        byte[] xorSeed = new byte[16];
        for (int i = 0; i < 16; i++) xorSeed[i] = Util.randomByte();
        xorSeed = Arrays.copyOf(xorSeed, 16);
        int    xorOff = 8;
        byte[] phoneId  = AppIdentity.getPhoneId(context);
        byte xorKey = xorSeed[0];
        for (int i = 0; i < phoneId.length; i++) {
            xorKey               = (byte)(((xorKey * 137) + 187) % 256);
            xorSeed[i + xorOff] = (byte)(phoneId[i] ^ xorKey);
        }
        AppIdentity.challenge = xorSeed;

        session.device             = selectedDevice;
        session.readCallback.device = selectedDevice;
        System.currentTimeMillis();
        new Handler(context.getMainLooper()).post(new GattConnectTask(this, 0));
        processing = false;
        return 5;
    }

    public final void startScan() {
        if (!AppIdentity.hasBluetoothPermission(context)) return;
        if ((this.adapter == null ? true : !this.adapter.isEnabled())) return;
        ArcBlue arc = this.arcBlue;
        if (ErrorReporter.scanEnabledState == -1) {
            ErrorReporter.scanEnabledState = arc.context
                    .getSharedPreferences(ErrorReporter.prefsName, 0)
                    .getBoolean(ErrorReporter.keyScanEnabled, false) ? 1 : 0;
        }
        if (ErrorReporter.scanEnabledState != 1) return;
        if (scanner == null || adapter == null) {
            initScanner();
        }
        if (scanner != null && adapter != null) {
            if (scanning) return;
            scanner.startScan(scanFilters, new ScanSettings.Builder().setScanMode(scanMode).build(), scanCallback);
            scanning = true;
            scanActive = true;
        }
    }

    public final void stopScan() {
        scanning   = false;
        scanActive = false;
        if (!AppIdentity.hasBluetoothPermission(context)) return;
        BluetoothAdapter adapter = this.adapter;
        if ((adapter != null) ? adapter.isEnabled() : false) {
            if (scanner == null || this.adapter == null) {
                initScanner();
            }
            BluetoothLeScanner scanner = this.scanner;
            if (scanner != null && this.adapter != null) {
                try {
                    scanner.stopScan(scanCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final int getScanState() {
        BluetoothAdapter adapter = this.adapter;
        if (!(( (adapter != null ? adapter.isEnabled() : false) && scanning)) ) return 12;
        if (devices.size() == 0) return 7;
        BleController session = this.session;
        if (session.connectionBusy || session.accessInProgress) return 18;
        if (!(  (session.ready && ArcBlue.running) )) return 10;
        TaptapService instance = TaptapService.getInstance();
        if (instance == null || !((instance.tapState.active))) return 0;
        return 15;
    }

    public final ArrayList findReadyDevices() {
        selectedDevice = null;
        for (BleDevice ieIt : (ArrayList<BleDevice>) devices) {
            if (!ieIt.isValid()) continue;
            boolean valid = false;
            if (ieIt.isInRange() && ieIt.cachedEnabled) {
                int addDistance = 0;
                int distance;
                byte b = ieIt.cachedRange;
                if (b != 0) {
                    if (b == 1) addDistance = 500;
                    else if (b == 2) addDistance = 1000;
                    else if (b == 3) addDistance = 1500;
                } else {
                    addDistance = 300;
                }
                distance =ieIt.getDistance(context);
                if (distance <= addDistance && ErrorReporter.cachedAccessEnabled) {
                    valid = true;
                }
            }
            if (!valid && !ieIt.recentlyDiscovered) continue;
            ArrayList cards = arcBlue.getVcardManager().getMatchingCards(ieIt, true);
            if (cards != null && cards.size() > 0) {
                selectedDevice = ieIt.clone();
                return cards;
            }
        }
        return null;
    }

    public final void initScanner() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        // A phone without Bluetooth has no adapter, and so no scanner.
        if ( (scanner != null) || adapter == null) return;
        scanner = adapter.getBluetoothLeScanner();
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(scanMode);
        settingsBuilder.build();
        scanFilters = new ArrayList<>();

        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        filterBuilder.setDeviceName("ARCblue");
        filterBuilder.setServiceUuid(ParcelUuid.fromString("00005301-0000-1000-8000-00805f9b34fb"));
        scanFilters.add(filterBuilder.build());
    }

    public final boolean isEligible() {
        BleDevice device = selectedDevice;
        if ((device.getReaderType()) == 2) {
            device = selectedDevice;
            return (device.firmwareVersion >= 5) && (device.keyVersion >= 1);
        }
        device = selectedDevice;
        if ((device.getReaderType()) == 3) {
            device = selectedDevice;
            return (device.firmwareVersion >= 5) && (device.keyVersion >= 1);
        }
        device = selectedDevice;
        if ( (device.getReaderType()) == 4) {
            device = selectedDevice;
            if ((device.firmwareVersion >= 12) && (device.keyVersion >= 1)) return true;
        }
        return false;
    }
}
