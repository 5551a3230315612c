/*
 * Runs the HCE stack, the key-tag codec, the BLE helpers and the result-report flow under
 * Robolectric, and prints what each returns. Four tags are encoded to hex, decoded and parsed into
 * a DigitalKey. A static key retriever returns that key to the HCE service, which then answers a
 * fixed series of command APDUs. The BLE part checks the scan requirements without permissions,
 * then runs ResultReportFlow twice on the same flow object, switching its device between two
 * JustinLock stubs.
 */
package example;

import com.oblevex.justinmobile.obscured.*;
import com.oblevex.justinmobile.sdk.hce.JustinHceBase;
import com.oblevex.justinmobile.sdk.model.DigitalKey;
import java.util.*;
import kotlin.Pair;
import org.robolectric.Robolectric;

/** Runs the HCE stack, the key-tag codec and the BLE parameters on made-up input (under Robolectric). */
public class HceExample {
    /**
     * A concrete subclass gives Robolectric a service class it can build.
     */
    public static class Hce extends JustinHceBase {}

    public static void run() throws Exception {
        // Only the fourth tag gets access flags, and its boolean argument is false where the other
        // three pass true with empty lists.
        List<KeyTag.KeyTagAccess> plain = new ArrayList<>(List.of(KeyTag.KeyTagAccess.READABLE, KeyTag.KeyTagAccess.READ_WITHOUT_SECURITY));
        Map<TagKey, KeyTag> tags = new HashMap<>();
        // Tags are keyed by their TagKey, so a second tag with the same key would replace the
        // first in the map.
        for (KeyTag t : List.of(new KeyTag(new TagKey(KeyTagIds.CARD_TAG_ID), new byte[] {0x11}, new ArrayList<>(), true),
                new KeyTag(new TagKey(KeyTagIds.LOCK_TAG_ID), new byte[] {0x22}, new ArrayList<>(), true),
                new KeyTag(new TagKey(KeyTagIds.PIN_TAG_ID), new byte[] {0x33}, new ArrayList<>(), true),
                new KeyTag(new TagKey(new byte[] {0x0B}), new byte[] {0x44, 0x55}, plain, false))) tags.put(t.getKey(), t);
        String encoded = KeyTagCodec.encodeKeyTags(tags);
        System.out.println("key tags encoded: " + encoded);
        // The hex text is decoded back to bytes and parsed, and the parsed tags' values become the
        // key whose tag count is printed.
        DigitalKey key = new DigitalKey(KeyTagCodec.parseKeyTags(HexUtils.INSTANCE.decode(encoded)).values());
        System.out.println("parsed tags: " + key.getTagSet().size());

        // The static retriever is set before the service is created. Both methods hand back the
        // same key, and openKey pairs it with true.
        JustinHceBase.setKeyRetriever(new BrokerListener() {
            public DigitalKey retrieveKey() { return key; }
            public Pair<DigitalKey, Boolean> openKey(byte[] packet) { return new Pair<>(key, true); }
        });
        Hce hce = Robolectric.buildService(Hce.class).create().get();
        // The APDUs go to one service instance in this order, so what the service keeps from the
        // SELECT carries into the later commands. The last array is the malformed one.
        byte[][] reader = {
            {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, (byte) 0xF0, 0x01, 0x00},     // SELECT
            {0x00, 0x01, 0x00, 0x00, 0x0A, 0x00, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, 0x20}, // plain OPEN
            {0x00, 0x01, 0x00, 0x00, 0x03, 0x00, 0x02, 0x0B, 0x20},             // plain READ_TAG 0B
            {0x00, 0x01, 0x00, 0x00, 0x03, 0x00, 0x01, 0x00, 0x20},             // plain CLOSE
            {0x55, 0x01}};                                                       // malformed
        for (byte[] apdu : reader)
            System.out.println("reader " + ByteEncoding.INSTANCE.bytesToHex(apdu) + " -> phone "
                + ByteEncoding.INSTANCE.bytesToHex(hce.processCommandApdu(apdu, null)));

        BleParameters ble = new BleParameters("0A3412AABB", BleVersion.VERSION_BLE_2);
        System.out.println("BLE header " + ble.getHeader() + ", manufacturer " + ble.getReversedHex());
        System.out.println("firmware error 0x01 -> " + FirmwareErrorMapper.INSTANCE.createException(0x01).getCode());

        // The BLE feature is present and the adapter is enabled, but no Bluetooth permission is
        // granted, so the printed code is the one for missing permissions.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        System.out.println("scan requirements without permissions -> "
            + new BluetoothPermissionChecker(app).checkScanRequirements().getCode());
        com.oblevex.justinmobile.sdk.ble.JustinBleService service =
            Robolectric.setupService(com.oblevex.justinmobile.sdk.ble.JustinBleService.class);
        // Two lock stubs are set up at different addresses: the first with a byte payload, the
        // second with null, which makes it drop the link.
        new stubs.JustinLock("00:11:22:33:44:55", new byte[] {0x01, 0x02});
        new stubs.JustinLock("00:11:22:33:44:66", null); // drops the link
        ResultReportFlow flow = new ResultReportFlow(app, service, new JustinBluetoothDevice("00:11:22:33:44:55"));
        FlowCallback printer = new FlowCallback() {
            public DigitalKey retrieveDigitalKey(com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams p) { return null; }
            public void onOperationResult(OperationResultData r) { System.out.println("lock result " + ByteEncoding.INSTANCE.bytesToHex(r.toBytes())); }
            public void onError(com.oblevex.justinmobile.sdk.exceptions.JustinException e, DigitalKey retryWith) { System.out.println("flow ended " + e.getCode()); }
        };
        // Each flow run finishes through the main looper, so it is idled after each start.
        // setDevice reuses the same flow and callback for the second lock.
        flow.startFlow(null, 0, printer);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        flow.setDevice(new JustinBluetoothDevice("00:11:22:33:44:66"));
        flow.startFlow(null, 0, printer);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
