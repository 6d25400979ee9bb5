/*
 * An Observable that creates a PolicyObservableOwner pointing back at itself.
 */
package com.dorbeno.policy;

import java.util.Observable;

public final class PolicyObservable extends Observable {
    public final PolicyObservableOwner observerOwner = new PolicyObservableOwner(this);
}
