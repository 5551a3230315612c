package com.brivono.fs.trframework;

/**
 * The session cipher slot of SessionState. The plain lock protocol (DeviceCommand) sends no
 * ciphered frames, so nothing sets or calls it.
 */
public final class Encryptor {
}
