package com.brivono.fs.trframework;

/** Decides, per advertisement, whether a peripheral is discovered, skipped, or skipped for the rest of the scan. */
public interface PeripheralFilter {

    PeripheralFilterResult filter(BlePeripheral peripheral);
}
