/*
 * Defines the policy service's remote interface and the Binder plumbing that carries its calls. A
 * caller gets an implementation through Stub.asInterface: an in-process Stub comes back as itself,
 * and any other binder is wrapped in Stub.Proxy. Each Proxy method writes the interface token and
 * its arguments into a Parcel, sends a numeric code and unpacks the reply. Stub.onTransact checks
 * the token, reads the same fields in the same order, calls the concrete method a subclass
 * supplies, and writes an exception header followed by the result. Booleans travel as ints, a
 * possibly null PolicyRequirements travels behind a presence flag, and four calls are sent one-way
 * with no reply.
 */
package com.dorbeno.policy;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import java.util.ArrayList;

/**
 * Binder contract for the policy service. Each method is tied to a fixed transaction code in
 * Stub.Proxy and Stub. Declaration order here does not set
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

    /**
     * firstSeen crosses the wire as an int written after the type string, so both sides must keep
     * that argument order.
     */
    boolean appMatchesPolicy(String type, boolean firstSeen) throws RemoteException;

    /**
     * This call and the next three are sent one-way by Proxy: the caller does not wait for the
     * service, and an exception thrown by the implementation never reaches the caller.
     */
    void policyRefreshed() throws RemoteException;

    void setPolicy(String policyText) throws RemoteException;

    void loadPolicy() throws RemoteException;

    void expirePolicyNow() throws RemoteException;

    boolean isPolicyExpired() throws RemoteException;

    String verifySettings() throws RemoteException;

    /**
     * results is an output list that the service fills. Across processes, its entries are copied
     * back into the caller's list after the boolean. For in-process callers the implementation
     * receives the caller's list itself.
     */
    boolean verifyPolicy(String policyText, List results) throws RemoteException;

    boolean doesPolicyRequiresDeviceAdmin() throws RemoteException;

    boolean isUSBDebuggingEnabled() throws RemoteException;

    boolean isAllowInstallUnknownSourcesEnabled() throws RemoteException;

    boolean isDeviceEncrypted() throws RemoteException;

    /**
     * May return null; the wire format keeps null apart from an empty object.
     */
    PolicyRequirements verifyPolicyCompliance() throws RemoteException;

    boolean doesPolicyStatusAllowLogin() throws RemoteException;

    boolean isFullDevicePasscodeEnabled() throws RemoteException;

    boolean isPolicyLoaded() throws RemoteException;

    boolean isArtEnabled() throws RemoteException;

    /**
     * Service-side base class: a subclass implements the interface methods, and this class routes
     * incoming transactions to them by code.
     */
    public static abstract class Stub extends Binder implements ICSAPolicyManager {
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface on it returns it
            // and asInterface can skip parceling for callers in the same process.
            attachInterface(this, "com.dorbeno.policy.ICSAPolicyManager");
        }

        public static ICSAPolicyManager asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a proxy.
            if (obj == null) {
                return null;
            }

            // Non-null only when the binder is a Stub registered in this process. Calls then go
            // straight to the implementation without copying arguments.
            IInterface iin = obj.queryLocalInterface("com.dorbeno.policy.ICSAPolicyManager");
            if (iin != null && iin instanceof ICSAPolicyManager) {
                return (ICSAPolicyManager) iin;
            }

            // Any other binder gets a proxy, and every call through it is marshalled into Parcels.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, whereas Proxy returns the remote binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This code asks which interface the binder implements. It is answered before any
            // token check, and the reply is just the descriptor string with no exception header.
            switch (code) {
                case 1598968902:
                    reply.writeString("com.dorbeno.policy.ICSAPolicyManager");

                    return true;
            }

            // Each case must read arguments in exactly the order Proxy writes them and write
            // results in exactly the order Proxy reads them. The codes are the wire contract, so
            // renumbering one side alone misroutes calls without any error.
            switch (code) {
                case 1:
                    // enforceInterface consumes the token Proxy wrote first and throws
                    // SecurityException if it names another interface. Only after that does the
                    // data position sit at the first argument.
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");
                    setPolicyFile(data.readString());
                    // Writes the header that Proxy's readException consumes before any result.
                    // Two-way calls that return void still need it.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    boolean result_policy_text = setTextPolicy(data.readString());

                    reply.writeNoException();
                    // Booleans go out as 1 or 0. Proxy treats any non-zero int as true, so true
                    // becomes 1 here and reads back as true.
                    reply.writeInt(result_policy_text ? 1 : 0);
                    return true;
                case 3:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    boolean result_in_policy = isInPolicy(data.readString());

                    reply.writeNoException();
                    reply.writeInt(result_in_policy ? 1 : 0);
                    return true;
                case 4:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    String result_app_policy = getAppPolicy(data.readString());

                    reply.writeNoException();
                    reply.writeString(result_app_policy);
                    return true;
                case 5:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    String result_policy = getPolicy();

                    reply.writeNoException();
                    reply.writeString(result_policy);
                    return true;
                case 6:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    boolean result_encryption = verifyEncryption();

                    reply.writeNoException();
                    reply.writeInt(result_encryption ? 1 : 0);
                    return true;
                case 7:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    // The string is read first, then the flag, matching Proxy's write order; any
                    // non-zero int counts as true.
                    boolean result_app_matches = appMatchesPolicy(data.readString(), 0 != data.readInt());

                    reply.writeNoException();
                    reply.writeInt(result_app_matches ? 1 : 0);
                    return true;
                case 8:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");
                    // Codes 8 to 11 come from one-way proxy calls whose caller waits for nothing,
                    // so nothing is written after the call.
                    policyRefreshed();
                    return true;
                case 9:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");
                    setPolicy(data.readString());
                    return true;
                case 10:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");
                    loadPolicy();
                    return true;
                case 11:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");
                    expirePolicyNow();
                    return true;
                case 12:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    boolean result_policy_expired = isPolicyExpired();

                    reply.writeNoException();
                    reply.writeInt(result_policy_expired ? 1 : 0);
                    return true;
                case 13:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    String result_verify_settings = verifySettings();

                    reply.writeNoException();
                    reply.writeString(result_verify_settings);
                    return true;
                case 14:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    String policy_text = data.readString();
                    // The implementation fills a fresh server-side list. Only its contents travel
                    // back; entries the caller already had in its own list are never sent to the
                    // service.
                    ArrayList<String> results = new ArrayList<>();
                    boolean result_policy_ok = verifyPolicy(policy_text, results);

                    reply.writeNoException();
                    reply.writeInt(result_policy_ok ? 1 : 0);
                    // The list follows the boolean because Proxy reads the int first and then the
                    // list. For example, if the implementation adds two messages and returns
                    // false, the reply holds the no-exception header, 0, and a two-entry list. The
                    // caller then gets false with those two strings in errors.
                    reply.writeStringList(results);
                    return true;
                case 15:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    boolean result_requires_admin = doesPolicyRequiresDeviceAdmin();

                    reply.writeNoException();
                    reply.writeInt(result_requires_admin ? 1 : 0);
                    return true;
                case 16:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    boolean result_usb_debugging_enabled = isUSBDebuggingEnabled();

                    reply.writeNoException();
                    reply.writeInt(result_usb_debugging_enabled ? 1 : 0);
                    return true;
                case 17:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    boolean result_allow_install_unknown_sources_enabled = isAllowInstallUnknownSourcesEnabled();

                    reply.writeNoException();
                    reply.writeInt(result_allow_install_unknown_sources_enabled ? 1 : 0);
                    return true;
                case 18:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    boolean result_device_encrypted = isDeviceEncrypted();

                    reply.writeNoException();
                    reply.writeInt(result_device_encrypted ? 1 : 0);
                    return true;
                case 19:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    PolicyRequirements result = verifyPolicyCompliance();

                    reply.writeNoException();

                    // A leading 1 or 0 tells Proxy whether an object follows. A null result
                    // therefore arrives as null, and after a 0 nothing more is written.
                    if (result != null) {
                        reply.writeInt(1);
                        // The flag value 1 tells writeToParcel that the object is being written as
                        // a return value.
                        result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 20:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    boolean result_policy_status_allowed_login = doesPolicyStatusAllowLogin();

                    reply.writeNoException();
                    reply.writeInt(result_policy_status_allowed_login ? 1 : 0);
                    return true;
                case 21:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    String result_policy_string = getAppNetworkAccessPolicy(data.readString());

                    reply.writeNoException();
                    reply.writeString(result_policy_string);
                    return true;
                case 22:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    boolean result_full_device_passcode_enabled = isFullDevicePasscodeEnabled();

                    reply.writeNoException();
                    reply.writeInt(result_full_device_passcode_enabled ? 1 : 0);
                    return true;
                case 23:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    boolean result_policy_loaded = isPolicyLoaded();

                    reply.writeNoException();
                    reply.writeInt(result_policy_loaded ? 1 : 0);
                    return true;
                case 24:
                    data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                    boolean result_art_enabled = isArtEnabled();

                    reply.writeNoException();
                    reply.writeInt(result_art_enabled ? 1 : 0);
                    return true;
            }

            // Codes not handled above fall through to Binder's default handling, which covers its
            // built-in codes and returns false for any others.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the contract. Each method writes the interface token and its arguments, sends a
         * numeric code and reads the reply in the order the stub wrote it. Codes and field order must
         * match Stub exactly, or values are misread without any error.
         */
        static class Proxy implements ICSAPolicyManager {
                /**
                 * Binder of the service, set once when asInterface builds the proxy and used for
                 * every transact.
                 */
                private IBinder remote;

                Proxy(IBinder remote) {
                    this.remote = remote;
                }

                @Override
                public IBinder asBinder() {
                    // Returns the wrapped binder rather than this object, because the proxy itself
                    // cannot receive transactions.
                    return this.remote;
                }

                @Override
                public void setPolicyFile(String policyPath) throws RemoteException {
                    // Both parcels come from Parcel's pool and go back to it in finally, whether
                    // transact succeeds or throws.
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        data.writeString(policyPath);
                        // Flag 0 makes this a two-way call that blocks until the service has
                        // written its reply.
                        remote.transact(1, data, reply, 0);
                        // Consumes the header the stub wrote first and rethrows any exception the
                        // service reported; result fields, if any, follow it.
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean setTextPolicy(String policyText) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        // status starts false and becomes true only for a non-zero reply, matching
                        // the 1 or 0 the stub writes.
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        data.writeString(policyText);
                        remote.transact(2, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean isInPolicy(String type) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        data.writeString(type);
                        remote.transact(3, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public String getAppPolicy(String uid) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        data.writeString(uid);
                        remote.transact(4, data, reply, 0);
                        reply.readException();
                        // The string is read before finally recycles the reply, so the returned
                        // value does not depend on the parcel afterward.
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public String getPolicy() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(5, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean verifyEncryption() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(6, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean appMatchesPolicy(String type, boolean firstSeen) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        // Here status starts true and is cleared on zero, which gives the same
                        // mapping as the other boolean calls: 0 gives false and anything else
                        // gives true.
                        boolean status = true;
                        data.writeString(type);
                        // Written after the string because the stub reads them in that order.
                        data.writeInt(firstSeen ? 1 : 0);
                        remote.transact(7, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() == 0) {
                            status = false;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public void policyRefreshed() throws RemoteException {
                    // Only a request parcel is needed. Flag 1 sends the call one-way with a null
                    // reply, so this method returns without waiting and reads no exception header.
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(8, data, null, 1);
                    } finally {
                        data.recycle();
                    }
                }

                @Override
                public void setPolicy(String policyText) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        data.writeString(policyText);
                        // Also one-way, unlike setTextPolicy, so the caller gets no result telling
                        // it whether the text was taken.
                        remote.transact(9, data, null, 1);
                    } finally {
                        data.recycle();
                    }
                }

                @Override
                public void loadPolicy() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(10, data, null, 1);
                    } finally {
                        data.recycle();
                    }
                }

                @Override
                public void expirePolicyNow() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(11, data, null, 1);
                    } finally {
                        data.recycle();
                    }
                }

                @Override
                public boolean isPolicyExpired() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(12, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public String verifySettings() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(13, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean verifyPolicy(String policyText, List errors) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        data.writeString(policyText);
                        remote.transact(14, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        // Read after the boolean, in the stub's write order. It overwrites the
                        // contents of the caller's list with the entries the stub sent, so errors
                        // must be a non-null list, and any entries it held before are gone.
                        reply.readStringList(errors);
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean doesPolicyRequiresDeviceAdmin() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(15, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean isUSBDebuggingEnabled() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(16, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean isAllowInstallUnknownSourcesEnabled() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(17, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean isDeviceEncrypted() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(18, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public PolicyRequirements verifyPolicyCompliance() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(19, data, reply, 0);
                        reply.readException();
                        // A 0 flag means the service returned null. Otherwise the object is
                        // rebuilt by its CREATOR from the bytes that follow the flag.
                        return reply.readInt() != 0 ? (PolicyRequirements) PolicyRequirements.CREATOR.createFromParcel(reply) : null;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean doesPolicyStatusAllowLogin() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(20, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public String getAppNetworkAccessPolicy(String uid) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        data.writeString(uid);
                        remote.transact(21, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean isFullDevicePasscodeEnabled() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(22, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean isPolicyLoaded() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(23, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean isArtEnabled() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        boolean status = false;
                        data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                        remote.transact(24, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            status = true;
                        }
                        return status;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            }
    }
}
