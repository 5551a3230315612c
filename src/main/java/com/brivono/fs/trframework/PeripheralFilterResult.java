/*
 * The answers a PeripheralFilter can give for one advertisement.
 */
package com.brivono.fs.trframework;

public enum PeripheralFilterResult {
    Discover,
    IgnoreOnce,
    IgnoreForever
}
