package com.brivono.fs.trframework;

import android.net.Uri;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Imports a firmware bundle into the firmware-set library, in the background. The bundle is the
 * TRFirmwareSet JSON that DKJsonAdapter reads, each image carrying its bytes as Base64 under
 * "data". Needs installer mode and the PIN the phone registered with; a bundle that can't be read
 * or lacks a guid, a product or an image's bytes is refused. The delegate hears on the main thread.
 */
public final class ImportFirmwareTask implements Runnable {

    public final TRFramework framework;
    public final String userPin;
    public final TRFramework.DKImportFirmwareDelegate delegate;
    public final Uri bundleUri;

    public ImportFirmwareTask(TRFramework framework, String userPin, TRFramework.DKImportFirmwareDelegate delegate, Uri bundleUri) {
        this.framework = framework;
        this.userPin = userPin;
        this.delegate = delegate;
        this.bundleUri = bundleUri;
    }

    @Override
    public final void run() {
        TRFirmwareSet firmwareSet = null;
        TRError error = null;
        if (!framework.isInstallerModeEnabled()) {
            error = TRError.installerModeDisabled("importFirmwareFile");
        }
        else if (userPin == null || !userPin.equals(ServerClient.value("pin"))) {
            error = TRError.invalidArgument("userPin", "userPin does not match the registered PIN");
        }
        else {
            try {
                byte[] bundle = ServerClient.readAll(framework.context.getContentResolver().openInputStream(bundleUri));
                firmwareSet = ServerClient.storeFirmwareSet(new JSONObject(new String(bundle, StandardCharsets.UTF_8)));
            }
            catch (Exception ex) {
                error = TRError.invalidArgument("bundleUri", "Firmware bundle is not valid: " + ex.getMessage());
            }
        }
        TRFramework.DKImportFirmwareDelegate.safeInvokeOnMainThread(delegate, firmwareSet, error);
    }
}
