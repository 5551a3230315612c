/*
 * TRError parcels a kind by its constant name and reads it back with valueOf, so these names are
 * what writer and reader must agree on.
 */
package com.brivono.fs.trframework;

/** The kind of a TRError. */
public enum TRFrameworkError {
    TRFrameworkErrorUndefined,
    TRFrameworkErrorInvalidArgument,
    TRFrameworkErrorInstallerModeDisabled,
    TRFrameworkErrorOperationFailed,
    TRFrameworkErrorInitFailureIncorrectPassword,
    TRFrameworkErrorSyncActive,
    TRFrameworkErrorDeviceActive,
    TRFrameworkErrorLocationServicesDisabled,
    TRFrameworkErrorInsufficientLocationPermissions,
    TRFrameworkErrorUserCancelled
}
