/*
 * Abstract base that leaves every TRDiscoveryDelegate method to its subclasses.
 */
package com.brivono.fs.trframework;

public abstract class DiscoveryDelegateBase implements TRDiscoveryRequest.TRDiscoveryDelegate {
}
