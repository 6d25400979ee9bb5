package com.dorbeno.policy;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Client side of the contract. Each method writes the interface token and its arguments, sends a
 * numeric code and reads the reply in the order the stub wrote it. Codes and field order must
 * match ICSAPolicyManager$Stub exactly, or values are misread without any error.
 */
class ICSAPolicyManager$Stub$Proxy implements ICSAPolicyManager {
        private IBinder remote;

        ICSAPolicyManager$Stub$Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        @Override
        public void setPolicyFile(String policyPath) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The stub's enforceInterface rejects the call unless this exact descriptor comes
                // first, so it must precede the arguments and match the stub's string.
                data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                data.writeString(policyPath);
                // Flag 0 makes the call synchronous: it blocks until the service has written the
                // reply.
                remote.transact(1, data, reply, 0);
                // This rethrows an exception the service reported. It must run before any result
                // is read, because the stub writes the no-exception header first.
                reply.readException();
            } finally {
                // Recycling in finally returns both parcels to the pool even when transact or
                // readException throws.
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public boolean setTextPolicy(String policyText) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                boolean status = false;
                data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                data.writeString(policyText);
                remote.transact(2, data, reply, 0);
                reply.readException();
                // Booleans travel as an int, and any nonzero value counts as true.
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
                // A null string written by the service reads back as null, so callers may receive
                // null.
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
                // Starting true and clearing on 0 gives the same result as the nonzero test in the
                // other boolean methods.
                boolean status = true;
                data.writeString(type);
                // The boolean is sent as 1 or 0, and the stub treats any nonzero value as true.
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
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorbeno.policy.ICSAPolicyManager");
                // Flag 1 is FLAG_ONEWAY. No reply parcel is passed and the call returns without
                // waiting, so only the data parcel is obtained and recycled. The stub writes
                // nothing back for this code.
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
                // One-way as well, so the caller cannot learn whether the service accepted the
                // text. setTextPolicy is the variant that returns a status.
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
                // One-way, with no arguments and no reply.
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
                // One-way, so isPolicyExpired may still report the old state if it is called right
                // after this returns.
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
                // The status int precedes the list in the reply, and reading them in the other
                // order would misparse. The contents of errors are replaced by the list the
                // service wrote.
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
                // The leading int marks presence. Zero means the service returned null. Otherwise
                // the object's fields follow and are read by PolicyRequirements.CREATOR.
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

        /**
         * This uses code 21 even though it is declared earlier in the interface, because codes
         * follow the stub's switch, not declaration order.
         */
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
