/*
 * Filters Bluetooth LE advertisements down to readers and keeps a list of BleDevice entries, each
 * with its last six RSSI readings. When a known reader advertises again and getScanState reports
 * 0, three selection passes run in order (tap by signal level, hands-free by distance, remote by
 * distance), and the first pass that finds a reader with matching cards dispatches an access
 * through ErrorReporter.dispatchAccess. requestAccess checks visitor cards, prepares the shared
 * BleController session with a transfer state and a challenge, and posts a connect task to the
 * main thread. selectedDevice, processing, scanActive, lastDeviceKey and the session flags are
 * shared by all these paths. Scanning starts only when Bluetooth permission is granted, the
 * adapter is enabled and the stored scan-enabled preference is on.
 */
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

/**
 * One manager drives both discovery and access selection. It holds the single BleController
 * session, which the constructor creates if it does not exist yet.
 */
public final class BleScanManager {
    public static BleScanManager instance;
    // service UUID bytes that must appear in the advertised 16-bit UUID list
    public static final byte[] serviceUuidBytes = { 1, 83 };
    public final Context       context;
    public final ArcBlue       arcBlue;
    public final BleController session;
    public BluetoothAdapter      adapter;
    public BluetoothLeScanner    scanner;
    /**
     * Set only after scanner.startScan has been called and cleared first thing in stopScan.
     * startScan returns early while it is true, so the platform scan is never started twice.
     */
    public volatile boolean scanning      = false;
    /**
     * Set true when a scan starts and again whenever requestAccess refuses an access. It is
     * cleared when an access is dispatched or the scan stops.
     */
    public volatile boolean scanActive    = false;
    /**
     * Raised while a selection pass or requestAccess is in progress and lowered on every exit that
     * refuses or finishes the access.
     */
    public volatile boolean processing    = false;
    /** currently chosen device. */
    public BleDevice selectedDevice;
    /** discovered devices. */
    public final ArrayList      devices = new ArrayList();
    /**
     * A value of 1 is ScanSettings.SCAN_MODE_BALANCED. Both the settings built in startScan and
     * the ones built in initScanner read this field.
     */
    public int  scanMode = 1;                  // ScanSettings scan mode
    /**
     * Throttle timestamps for showAccessToast and showErrorToast. They are kept separately, so an
     * error toast never suppresses an access toast, or the other way round.
     */
    public long lastToastTime      = 0L;
    public long lastErrorToastTime = 0L;
    public ArrayList      scanFilters;
    /**
     * scheduleStopScan posts this task. Because the same instance is always posted,
     * removeCallbacks can cancel a pending stop before a new one is posted.
     */
    public final GattConnectTask     stopScanTask = new GattConnectTask(this, 1);
    /**
     * The same callback object is passed to startScan and stopScan, because the platform stops a
     * scan by matching the callback it was started with.
     */
    public final ScanResultCallback scanCallback = new ScanResultCallback(this);
    public Handler stopHandler;
    /**
     * The constructor posts this task 30 seconds after the manager is built.
     */
    public final GattConnectTask     scanTimeoutTask = new GattConnectTask(this, 2);
    public Handler mainHandler;

    public volatile Object lock = new Object();
    /**
     * Key of the reader that received the last dispatched access. Another selection of the same
     * key is refused with code 10 until session.allowRepeat is set.
     */
    public volatile String lastDeviceKey;

    /**
     * Order matters here: the session must exist before initScanner and before startScan runs. The
     * timeout is armed before the preference check, so it runs whether or not scanning starts.
     */
    public BleScanManager(Context context, ArcBlue arcBlue) {
        this.context  = context;
        this.arcBlue  = arcBlue;
        VcardManager vcardManager = arcBlue.getVcardManager();
        // A session that already exists is reused, so every manager built after the first shares
        // the same BleController.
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
        // Removing the callback before posting it leaves at most one timeout pending on the
        // handler.
        try {
            mainHandler.removeCallbacks(scanTimeoutTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mainHandler.postDelayed(scanTimeoutTask, 30000L);

        // A value of -1 means the preference has not been read yet. The boolean is then cached as
        // 1 or 0, so later checks do not touch SharedPreferences again.
        if (ErrorReporter.scanEnabledState == -1) {
            ErrorReporter.scanEnabledState = arcBlue.context
                    .getSharedPreferences(ErrorReporter.prefsName, 0)
                    .getBoolean(ErrorReporter.keyScanEnabled, false) ? 1 : 0;
        }
        if (ErrorReporter.scanEnabledState == 1) {
            startScan();
        }
    }

    /**
     * A device is reported only if the record holds both a manufacturer structure with the
     * expected marker and a matching 16-bit UUID list. Any mismatching structure of either kind
     * ends the method without reporting anything, and any exception, including one from TlvParser
     * on malformed input, is swallowed. Structures of other types are ignored.
     */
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
                    // Java bytes are signed, so negatives are shifted into the range 0 to 255
                    // before they are compared. For example, (byte) 0xBC is read as -68, and -68 +
                    // 256 gives 188, which equals 0xBC.
                    int first  = (data[0] < 0) ? data[0] + 256 : data[0];
                    int second = (data[1] < 0) ? data[1] + 256 : data[1];
                    if (first != 0xBC || second != 0x51) return;
                    // Only this slice is passed on, so the scanRecord that onDeviceFound receives
                    // is the manufacturer payload, not the raw advertisement.
                    mfgData = Util.slice(2, 10, data);
                    sawMfg = true;
                    continue;
                }
                // The check does not depend on the order of the structures: a UUID list may come
                // before or after the manufacturer data. If several manufacturer structures pass,
                // the last one sets mfgData.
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

    /**
     * Devices are matched by MAC address. A first sighting only appends a new BleDevice and posts
     * a type-1 event; selection never runs for it. A repeat sighting refreshes the entry, posts a
     * type-2 event and, only when getScanState returns 0, runs the three selection passes. Each
     * pass returns as soon as an access is dispatched.
     */
    public final void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        int i;
        for (i = 0; i < devices.size(); i++) {
            if (((BleDevice) devices.get(i)).device.getAddress().equals(device.getAddress())) {
                BleDevice existing = (BleDevice) devices.get(i);
                // Back at the last access's reader after leaving its range: the repeat guard lifts.
                if (!existing.isInRange() && existing.getKey().equals(lastDeviceKey)) session.allowRepeat = true;
                // A reading outside -99 to -3 skips the refresh, but the event and the selection
                // below still run, using the entry's previous data.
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
                // Posting to the main looper keeps the listener callback on the UI thread. The
                // second argument is 2 for an update of a known device and 1 for a newly added
                // one.
                new Handler(context.getMainLooper()).postDelayed(new DeviceEventNotifier( existing, 2), 1L);
                // Of all the states, only 0 runs selection. Any other state returns after the
                // event, so advertisements that arrive while the session is busy or not ready
                // cannot start a second access.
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
                    Iterator    iterator;
                    BleDevice   candidate;
                    // Resetting here stops a selection left from an earlier call or pass from
                    // reaching the eligibility checks below.
                    selectedDevice = null;
                    iterator  = this.devices.iterator();
                    list  = null;
                    // First pass: tap (signal strength) selection, skipped for readers handled over NFC.
                    while (true) {
                        if (!iterator.hasNext()) break;
                        candidate = (BleDevice) iterator.next();
                        if (!candidate.isValid()) continue;
                        // A reader is left to NFC, and skipped in the tap pass, when all of these
                        // hold: readMode is below 2, the NFC-preferred preference is on (true by
                        // default), an NFC adapter exists and is enabled, and the reader type and
                        // firmware qualify. For example, a type-3 reader with firmware 5 is
                        // skipped while NFC is on, but with firmware 4 it is considered for tap.
                        if (candidate.readMode < 2) {
                            Context deviceContext = candidate.context;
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
                                            (candidate.getReaderType() == 2 && candidate.firmwareVersion >= 9) ||
                                                    (candidate.getReaderType() == 3 && candidate.firmwareVersion >= 5) ||
                                                    (candidate.getReaderType() == 4 && candidate.firmwareVersion >= 12)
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
                            byte version = candidate.firmwareVersion;
                            Context appContext = this.context;
                            // Firmware 8 and above passes readMode straight through as the
                            // threshold mode. Older firmware looks only at bit 0 of readMode: for
                            // example, readMode 3 has bit 0 set, so the threshold mode becomes 3,
                            // while readMode 2 gives mode 0.
                            if (version >= 8) {
                                matches = candidate.isInRange() && candidate.tapEnabled
                                        && candidate.getSignalLevel(appContext) >= candidate.getSignalThreshold(candidate.readMode, candidate.getThresholdProfile());
                            } else {
                                int mode = version != 8 ? (Util.isBitSet(candidate.readMode, 0) ? 1 : 0) : candidate.readMode;
                                int thresholdMode = mode == 0 ? 0 : 3;
                                matches = candidate.isInRange() && candidate.tapEnabled
                                        && candidate.getSignalLevel(appContext) >= candidate.getSignalThreshold(thresholdMode, candidate.getThresholdProfile());
                            }
                        } else {
                            matches = false;
                        }
                        if (!matches) continue;
                        // selectedDevice is set before the card check. If the loop ends without
                        // finding cards, it still holds the last qualifying reader, and list holds
                        // that reader's empty or null result, which leads to code 50 below.
                        selectedDevice = candidate;
                        list = this.arcBlue.getVcardManager().getMatchingCards(candidate, false);
                        if (list != null && list.size() > 0) {
                            // A clone is stored so that later advertisements, which update the
                            // list entry in place, cannot change the device being accessed.
                            selectedDevice = candidate.clone();
                            break;
                        }
                    }
                    // Result codes: 6 means no reader qualified, 1 means the reader is not
                    // eligible, 10 means a repeat of the last reader, 50 means no matching cards,
                    // and 5 means dispatched. Eligibility is checked before the repeat guard, so
                    // an ineligible reader reports 1 even if it was the last one.
                    int tapResult = 0;
                    if (selectedDevice == null) {
                        processing       = false;
                        tapResult = 6;
                    } else if (!isEligible()) {
                        processing  = false;
                        tapResult = 1;
                    } else if (selectedDevice.getKey().equals(lastDeviceKey) && !session.allowRepeat) {
                        processing  = false;
                        tapResult = 10;
                    } else if (list == null || list.size() == 0) {
                        processing  = false;
                        tapResult = 50;
                    } else {
                        // The key is recorded before the dispatch, so the next advertisement from
                        // the same reader is refused with code 10 unless the session allows a
                        // repeat.
                        lastDeviceKey = selectedDevice.getKey();

                        // Setting accessInProgress makes getScanState return 18, which holds off
                        // further selection until the session clears the flag.
                        BleController.dispatching = true;
                        session.accessInProgress = true;
                        scanActive                   = false;

                        // The last argument tells which pass won: 2 for tap here, 3 for hands-free
                        // and 4 for remote.
                        ErrorReporter.dispatchAccess(context, list, 2);
                        tapResult= 5;
                    }
                    // A dispatched access ends the method. Otherwise the refusal is shown and
                    // control falls through to the next pass; showAccessToast displays only codes
                    // 50 and 79, so the other codes pass silently.
                    if (tapResult == 5 || tapResult == 85) return;
                    showAccessToast(tapResult);
                    // Second pass: hands-free selection by distance.
                    processing = true;
                    selectedDevice = null;
                    iterator = this.devices.iterator();
                    list = null;
                    while (true) {
                        if (!iterator.hasNext()) break;
                        candidate = (BleDevice) iterator.next();
                        if (!candidate.isValid()) continue;
                        // A reader must be in range and have hands-free both enabled and allowed.
                        // handsFreeRange maps 0 to 100, 1 to 200, 2 to 300, 3 to 400 and 4 to 500.
                        // Any other value gives 0, so only a distance of 0 or less matches.
                        if (candidate.isInRange() && candidate.handsFreeEnabled && candidate.handsFreeAllowed) {
                            int maxDistance;
                            int distance = candidate.getDistance(this.context);
                            byte range = candidate.handsFreeRange;
                            if (range != 0) {
                                if (range == 1) maxDistance = 200;
                                else if (range == 2) maxDistance = 300;
                                else if (range == 3) maxDistance = 400;
                                else if (range != 4) maxDistance = 0;
                                else maxDistance = 500;
                            } else {
                                maxDistance = 100;
                            }
                            matches = distance <= maxDistance;
                        } else {
                            matches = false;
                        }
                        if (!matches) continue;
                        selectedDevice = candidate;
                        // This pass and the remote pass ask getMatchingCards with true, while the
                        // tap pass uses false.
                        list = this.arcBlue.getVcardManager().getMatchingCards(candidate, true);
                        if (list != null && list.size() > 0) {
                            selectedDevice = candidate.clone();
                            break;
                        }
                    }

                    int handsFreeResult = 0;
                    if (selectedDevice == null) {
                        processing   = false;
                        handsFreeResult = 6;
                    } else if (!isEligible()) {
                        processing  = false;
                        handsFreeResult = 1;
                    } else if (selectedDevice.getKey().equals(lastDeviceKey) && !session.allowRepeat) {
                        processing  = false;
                        handsFreeResult = 10;
                    } else if (list == null || list.size() == 0) {
                        processing  = false;
                        handsFreeResult = 50;
                    } else {
                        lastDeviceKey = selectedDevice.getKey();

                        BleController.dispatching = true;
                        session.accessInProgress = true;
                        scanActive                   = false;
                        ErrorReporter.dispatchAccess(context, list, 3);
                        handsFreeResult = 5;
                    }

                    if (handsFreeResult == 5 || handsFreeResult == 85) return;
                    showAccessToast(handsFreeResult);
                    // Third pass: remote selection by distance.
                    processing = true;
                    selectedDevice = null;
                    iterator = this.devices.iterator();
                    list = null;
                    while (true) {
                        if (!iterator.hasNext()) break;
                        candidate = (BleDevice) iterator.next();
                        if (!candidate.isValid()) continue;
                        // Only remoteEnabled and range are checked here. remoteRange maps 0 to
                        // 300, 1 to 500 and 2 to 1000, and any other value gives 0. Distance here
                        // is computed with the device's own context, not the manager's.
                        if (candidate.isInRange() && candidate.remoteEnabled) {
                            int maxDistance;
                            int distance = candidate.getDistance(candidate.context);
                            byte range = candidate.remoteRange;
                            if (range != 0) {
                                if (range == 1) maxDistance = 500;
                                else if (range != 2) maxDistance = 0;
                                else maxDistance = 1000;
                            } else {
                                maxDistance = 300;
                            }
                            matches = distance <= maxDistance;
                        } else {
                            matches = false;
                        }
                        if (!matches) continue;
                        selectedDevice = candidate;
                        ArrayList candidates = this.arcBlue.getVcardManager().getMatchingCards(candidate, true);
                        // Unlike the two passes above, list is assigned only when cards are found.
                        // A qualifying reader without cards therefore leaves list null and ends
                        // with code 50.
                        if (candidates != null  && candidates.size() > 0) {
                            selectedDevice = candidate.clone();
                            list = candidates;
                            break;
                        }
                    }

                    // Starting at 1 covers the ineligible branch, which does not assign the code
                    // itself.
                    int remoteResult = 1;
                    if (selectedDevice == null) {
                        processing   = false;
                        remoteResult = 6;
                    } else if (!isEligible()) {
                        processing = false;
                    } else if (selectedDevice.getKey().equals(lastDeviceKey) && !session.allowRepeat) {
                        processing  = false;
                        remoteResult = 10;
                    } else if (list != null && list.size() != 0) {
                        lastDeviceKey = selectedDevice.getKey();

                        BleController.dispatching = true;
                        session.accessInProgress = true;
                        scanActive                   = false;
                        ErrorReporter.dispatchAccess(context, list, 4);
                        remoteResult = 5;
                    } else {
                        processing  = false;
                        remoteResult = 50;
                    }

                    // This is the last pass, so the method returns whether or not an access was
                    // dispatched.
                    if (remoteResult != 5 && remoteResult != 85) {
                        showAccessToast(remoteResult);
                    }
                    return;
                }
                return;
            }
        }
        // The entry is read back from the end of the list, which is the element just added.
        this.devices.add(new BleDevice(this.context, device, rssi, scanRecord, this.arcBlue));
        BleDevice bleDevice = (BleDevice) devices.get(devices.size() - 1);
        new Handler(context.getMainLooper()).postDelayed(new DeviceEventNotifier( bleDevice, 1), 1L);
    }

    /**
     * Debounces stopping the scan. Each call cancels any pending stop and posts a new one 3501 ms
     * later, so the scan stops only after that long without a further call.
     */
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

    /**
     * Returns a clone of the first valid reader whose site code equals the card's site code
     * (compared as the decimal text of Util.toUnsigned(siteCode)) and that is within its cardRange
     * distance. A recently discovered reader is returned even when out of range. A type of -1
     * accepts the reader's own card type. cardRange maps 0 to 500, 1 to 1000, 2 to 2000 and 3 to
     * 9999, and any other value gives 0. selectedDevice is cleared but not set here.
     */
    public final BleDevice findDevice(Vcard vcard, byte type) {
        selectedDevice =null;
        for (BleDevice candidate : (ArrayList<BleDevice>) devices) {
            if (!candidate.isValid()) continue;
            if (!((vcard.getSiteCode()).equals(""+Util.toUnsigned(candidate.siteCode)))) continue;
            byte cardType = type == -1 ? candidate.cardType : type;
            boolean valid = false;
            if (candidate.isInRange() && candidate.cardEnabled && candidate.cardType == cardType) {
                int maxDistance = 0;
                byte range = candidate.cardRange;
                if (range != 0) {
                    if (range == 1) maxDistance = 1000;
                    else if (range == 2) maxDistance = 2000;
                    else if (range == 3) maxDistance = 9999;
                } else {
                    maxDistance = 500;
                }
                int distance =candidate.getDistance(candidate.context);
                if (distance <= maxDistance) { valid = true; }
            }
            if (valid || candidate.recentlyDiscovered) {
                return candidate.clone();
            }
        }
        return null;
    }

    /**
     * Calls within 2 seconds of the last shown toast return silently. The timestamp is updated
     * only when a toast is actually shown, so codes other than 50 and 79 never start the throttle
     * window.
     */
    public final void showAccessToast(int code) {
        if (System.currentTimeMillis() < lastToastTime + 2000L) return;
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
        // A throttled call also returns before the mode-5 reset below, so
        // TaptapService.accessPending stays as it is in that case.
        if (System.currentTimeMillis() < lastErrorToastTime + 2000L) return;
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
        // Return codes: -1 means nothing is selected, 85 means the decision is deferred to the
        // server-time response listeners, 81 to 84 are visitor refusals, and 5 means the connect
        // was posted. Every refusal restores scanActive and clears processing and
        // accessInProgress. The vcards list may be edited in place, because visitor cards are
        // removed from it directly.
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
            // The request runs asynchronously on the shared Volley queue. Its listeners receive
            // the mode, this manager and the same card list, and the method returns 85 at once
            // without arming a connect.
            if (hasVisitor && Util.isNetworkAvailable(context)) {
                RequestQueueHolder holder;
                // Locking on the class means that concurrent callers create at most one
                // RequestQueueHolder.
                synchronized (RequestQueueHolder.class) {
                    if (RequestQueueHolder.instance == null) {
                        RequestQueueHolder.instance = new RequestQueueHolder(context, 0);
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
        // Visitor cards are refused outright when the revoked preference is set. Otherwise, unless
        // feature 380 is enabled, the stored server time is compared with the current UTC time.
        // When no server time is stored, the far-past default string is used, so the check refuses
        // visitor cards.
        if (hasVisitor) {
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
            // When visitor cards are refused, all of them are removed. If no cards remain, the
            // method fails with 81; otherwise the remaining non-visitor cards proceed with result
            // 5.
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
                // Iterating over a copy lets cards be removed from vcards without a
                // ConcurrentModificationException. Only inactive visitor cards (state 0) are
                // removed and counted.
                for (Vcard kCard : new ArrayList<Vcard>(vcards)) {
                    if (kCard != null && kCard.isVisitor() && kCard.getState() == 0) {
                        vcards.remove(kCard);
                        inactiveCount++;
                    }
                }
                // Refusal codes when nothing is left: 84 when offline, 83 when more than one
                // inactive visitor card was removed, and 82 otherwise. For example, a list holding
                // two inactive visitor cards, with the network up, gives 83.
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
            // Only result 5 continues to the grant path. A result of 5 means visitor cards were
            // either absent or partly removed, leaving other cards.
            if (result != 5) return result;
        }
        // Grant path: haptic feedback (modes 1/5 are silent), then arm the connect.
        if (mode != 5 && mode != 1) {
            // A value of 0 is PackageManager.PERMISSION_GRANTED. Without the VIBRATE permission,
            // the 80 ms pulse is skipped and no error is raised.
            if (context.checkCallingOrSelfPermission("android.permission.VIBRATE") == 0) {
                Vibrator vibrator =
                        (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(80L);
                }
            }
        }
        // Arms the session before the connect: a 10-second timeout task, state 99, a cleared
        // repeat allowance and a cleared ready flag. The ready flag keeps getScanState away from 0
        // until the session sets it again.
        BleController.connecting = true;
        session.timeoutHandler.postDelayed(session.timeoutTask, 10000L);
        session.state = 99;
        session.allowRepeat = false;
        session.ready = false;

        // The transfer starts with HELLO as the previous byte and carries the remaining cards as
        // its pending list.
        session.transfer = new BlockTransferState(0);
        session.transfer.previousByte = BleController.HELLO;
        session.transfer.pending = vcards;
        if (session.vcardManager == null) {
            session.vcardManager = this.arcBlue.getVcardManager();
        }
        this.arcBlue.getVcardManager().setBusy(true);
        // 16 random bytes; from offset 8 they are overwritten with the phone id,
        // masked by a keystream seeded from the first byte.
        byte[] xorSeed = new byte[16];
        for (int i = 0; i < 16; i++) xorSeed[i] = Util.randomByte();
        xorSeed = Arrays.copyOf(xorSeed, 16);
        int    xorOff = 8;
        byte[] phoneId  = AppIdentity.getPhoneId(context);
        // The keystream starts from the first random byte, and each step computes key*137 + 187
        // modulo 256, keeping only the low eight bits. For example, a seed of 1 gives 324 % 256 =
        // 68, and the next step gives (68*137 + 187) % 256 = 31. The phone id is written from
        // offset 8 of a 16-byte array, so it must be at most 8 bytes long.
        byte xorKey = xorSeed[0];
        for (int i = 0; i < phoneId.length; i++) {
            xorKey               = (byte)(((xorKey * 137) + 187) % 256);
            xorSeed[i + xorOff] = (byte)(phoneId[i] ^ xorKey);
        }
        AppIdentity.challenge = xorSeed;

        // The session and its transfer share the same clone of the selected reader.
        session.device             = selectedDevice;
        session.transfer.device = selectedDevice;
        System.currentTimeMillis();
        // The connect runs later on the main thread. processing is cleared as soon as the task is
        // posted, not when the connection completes.
        new Handler(context.getMainLooper()).post(new GattConnectTask(this, 0));
        processing = false;
        return 5;
    }

    /**
     * Each guard returns silently: missing permission, a missing or disabled adapter, or the scan
     * preference being off. A lost scanner is rebuilt before the scanning check, so a call while
     * already scanning changes nothing.
     */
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
            // The current scanMode is read each time the scan starts, so a mode change takes
            // effect on the next start.
            scanner.startScan(scanFilters, new ScanSettings.Builder().setScanMode(scanMode).build(), scanCallback);
            scanning = true;
            scanActive = true;
        }
    }

    public final void stopScan() {
        // The flags are cleared before the permission and adapter checks. The manager therefore
        // reports itself stopped even when the platform scan could not be stopped from here.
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

    /**
     * Returns 12 if Bluetooth is off or not scanning, 7 if no devices are known, 18 if the session
     * is busy or an access is in progress, 10 if the session is not ready or ArcBlue is not
     * running, 15 if TaptapService is in an active tap, and 0 otherwise. The checks run in that
     * order, so the earlier codes take precedence.
     */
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

    /**
     * Returns the matching cards of the first valid reader that is within its cachedRange distance
     * while ErrorReporter.cachedAccessEnabled is set, or that was recently discovered.
     * selectedDevice is set to a clone of that reader. cachedRange maps 0 to 300, 1 to 500, 2 to
     * 1000 and 3 to 1500, and any other value gives 0. The method returns null when no reader
     * yields cards.
     */
    public final ArrayList findReadyDevices() {
        selectedDevice = null;
        for (BleDevice candidate : (ArrayList<BleDevice>) devices) {
            if (!candidate.isValid()) continue;
            boolean valid = false;
            if (candidate.isInRange() && candidate.cachedEnabled) {
                int maxDistance = 0;
                int distance;
                byte range = candidate.cachedRange;
                if (range != 0) {
                    if (range == 1) maxDistance = 500;
                    else if (range == 2) maxDistance = 1000;
                    else if (range == 3) maxDistance = 1500;
                } else {
                    maxDistance = 300;
                }
                distance =candidate.getDistance(context);
                if (distance <= maxDistance && ErrorReporter.cachedAccessEnabled) {
                    valid = true;
                }
            }
            if (!valid && !candidate.recentlyDiscovered) continue;
            ArrayList cards = arcBlue.getVcardManager().getMatchingCards(candidate, true);
            if (cards != null && cards.size() > 0) {
                selectedDevice = candidate.clone();
                return cards;
            }
        }
        return null;
    }

    /**
     * The adapter is looked up once. The scanner and filters are built only while no scanner
     * exists, so later calls keep the existing filter list.
     */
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

        // Name and service UUID are set on one filter, and a ScanFilter matches only results that
        // meet every criterion set on it. A reader must therefore advertise both.
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        filterBuilder.setDeviceName("ARCblue");
        filterBuilder.setServiceUuid(ParcelUuid.fromString("00005301-0000-1000-8000-00805f9b34fb"));
        scanFilters.add(filterBuilder.build());
    }

    /**
     * Requires a non-null selectedDevice; onDeviceFound calls this only after its null check.
     * Types 2 and 3 need firmware 5 or higher, type 4 needs firmware 12 or higher, and all three
     * need key version 1 or higher. Any other type is refused. For example, a type-4 reader with
     * firmware 11 returns false.
     */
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
