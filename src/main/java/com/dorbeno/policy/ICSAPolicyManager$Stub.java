package com.dorbeno.policy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Service-side base class. A subclass implements the interface methods, and onTransact unpacks
 * each code and calls them. The constructor registers this object under the descriptor, so callers
 * in the same process get it back from queryLocalInterface.
 */
public abstract class ICSAPolicyManager$Stub extends Binder implements ICSAPolicyManager {
    public ICSAPolicyManager$Stub() {
        attachInterface(this, "com.dorbeno.policy.ICSAPolicyManager");
    }

    /**
     * A null binder yields null. In the same process the local object is returned directly with no
     * parceling. Otherwise calls go through a proxy over the binder.
     */
    public static ICSAPolicyManager asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }

        IInterface iin = obj.queryLocalInterface("com.dorbeno.policy.ICSAPolicyManager");
        if (iin != null && iin instanceof ICSAPolicyManager) {
            return (ICSAPolicyManager) iin;
        }

        return new ICSAPolicyManager$Stub$Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // This is the platform's interface-descriptor query code. It is answered with the
            // descriptor alone, without enforceInterface or an exception header.
            case 1598968902:
                reply.writeString("com.dorbeno.policy.ICSAPolicyManager");

                return true;
        }

        switch (code) {
            case 1:
                // This throws when the caller's token differs from the descriptor, so mismatched
                // clients are rejected before any argument is read.
                data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");
                setPolicyFile(data.readString());
                // The no-exception header must be written before the result, because the proxy's
                // readException consumes it first.
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");

                boolean result_policy_text = setTextPolicy(data.readString());

                reply.writeNoException();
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

                // Arguments are read in the order the proxy wrote them: the string first, then the
                // int flag, with nonzero meaning true.
                boolean result_app_matches = appMatchesPolicy(data.readString(), 0 != data.readInt());

                reply.writeNoException();
                reply.writeInt(result_app_matches ? 1 : 0);
                return true;
            case 8:
                data.enforceInterface("com.dorbeno.policy.ICSAPolicyManager");
                // Codes 8 to 11 are one-way, so nothing is written to reply. The proxy passes no
                // reply parcel for them.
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
                // A fresh list is made for each call. The implementation fills it, and it is sent
                // after the status int, matching the proxy's read order.
                ArrayList<String> results = new ArrayList<>();
                boolean result_policy_ok = verifyPolicy(policy_text, results);

                reply.writeNoException();
                reply.writeInt(result_policy_ok ? 1 : 0);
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

                if (result != null) {
                    reply.writeInt(1);
                    // The 1 written just before marks the object as present for the proxy. The
                    // flag passed to writeToParcel is PARCELABLE_WRITE_RETURN_VALUE.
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

        // Codes not handled here go to Binder's default handling, which covers the platform's own
        // codes and returns false for the rest.
        return super.onTransact(code, data, reply, flags);
    }
}
