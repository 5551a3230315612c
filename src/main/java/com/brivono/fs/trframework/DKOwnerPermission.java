package com.brivono.fs.trframework;

/**
 * A permission an owner grants this phone's credential (by name), as the sync server lists it.
 */
public final class DKOwnerPermission {

    public final long ownerId;
    public final String permission;

    public DKOwnerPermission(long ownerId, String permission) {
        this.ownerId = ownerId;
        this.permission = permission;
    }
}
