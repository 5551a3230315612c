package com.evrivo.developmentkit;

/**
 * Told when a key-writer thread ends; code 11 comes from BleKeyThread, 22 from FileKeyWriter.
 */
public interface BleMatch {

    void onGenThreadCompleted(int code);
}
