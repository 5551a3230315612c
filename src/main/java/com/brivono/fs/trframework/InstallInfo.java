package com.brivono.fs.trframework;

/** What an install left on the device (TRDevice.installInfo); it carries no fields yet. */
public final class InstallInfo {
}
