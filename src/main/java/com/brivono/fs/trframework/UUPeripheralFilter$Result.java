package com.brivono.fs.trframework;

public enum UUPeripheralFilter$Result {
    Discover,
    IgnoreOnce,
    IgnoreForever
}
