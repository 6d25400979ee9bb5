/*
 * Holds a reference back to the PolicyObservable that created it.
 */
package com.dorbeno.policy;

public final class PolicyObservableOwner {
    final PolicyObservable owner;
    public PolicyObservableOwner(PolicyObservable owner) {
        super();
        this.owner = owner;
    }
}
