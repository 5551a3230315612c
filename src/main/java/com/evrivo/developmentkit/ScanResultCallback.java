package com.evrivo.developmentkit;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

/** Hands each scan result to its scan manager through ActionTask kind 0. */
public final class ScanResultCallback extends ScanCallback {
    public final Object scanManager;

    public ScanResultCallback(BleScanManager scanManager) {
        this.scanManager = scanManager;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result != null && result.getScanRecord() != null) {
            new ActionTask(this, result, 0).run();
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            onScanResult(0, result);
        }
    }
}
