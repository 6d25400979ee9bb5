package com.dorbeno.policy;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract for the policy service. Each method is tied to a fixed transaction code in
 * ICSAPolicyManager$Stub$Proxy and ICSAPolicyManager$Stub. Declaration order here does not set
 * those codes, but the codes on both sides must stay paired.
 */
public interface ICSAPolicyManager extends IInterface {
    void setPolicyFile(String policyPath) throws RemoteException;

    boolean setTextPolicy(String policyText) throws RemoteException;

    boolean isInPolicy(String type) throws RemoteException;

    String getAppPolicy(String uid) throws RemoteException;

    String getAppNetworkAccessPolicy(String uid) throws RemoteException;

    String getPolicy() throws RemoteException;

    boolean verifyEncryption() throws RemoteException;

    boolean appMatchesPolicy(String type, boolean firstSeen) throws RemoteException;

    /**
     * policyRefreshed, setPolicy, loadPolicy and expirePolicyNow are sent one-way. The caller
     * returns before the service runs them and never sees a service-side exception.
     */
    void policyRefreshed() throws RemoteException;

    void setPolicy(String policyText) throws RemoteException;

    void loadPolicy() throws RemoteException;

    void expirePolicyNow() throws RemoteException;

    boolean isPolicyExpired() throws RemoteException;

    String verifySettings() throws RemoteException;

    /**
     * The service fills results with strings, after the boolean it returns.
     */
    boolean verifyPolicy(String policyText, List results) throws RemoteException;

    boolean doesPolicyRequiresDeviceAdmin() throws RemoteException;

    boolean isUSBDebuggingEnabled() throws RemoteException;

    boolean isAllowInstallUnknownSourcesEnabled() throws RemoteException;

    boolean isDeviceEncrypted() throws RemoteException;

    PolicyRequirements verifyPolicyCompliance() throws RemoteException;

    boolean doesPolicyStatusAllowLogin() throws RemoteException;

    boolean isFullDevicePasscodeEnabled() throws RemoteException;

    boolean isPolicyLoaded() throws RemoteException;

    boolean isArtEnabled() throws RemoteException;
}
