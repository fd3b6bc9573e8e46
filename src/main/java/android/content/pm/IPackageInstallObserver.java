/*
 * Written by hand as the aidl tool would generate it from the platform's (API < 28)
 *   oneway interface IPackageInstallObserver {
 *       void packageInstalled(in String packageName, int returnCode);
 *   }
 * android-all 15 no longer has it; on those older devices the framework's own class is loaded.
 */
package android.content.pm;

public interface IPackageInstallObserver extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements android.content.pm.IPackageInstallObserver {
        /**
         * Written as the interface token by the proxy, checked by enforceInterface in onTransact,
         * and used as the key for queryLocalInterface; the sender and the receiving stub must use
         * the same string, or the call is refused.
         */
        private static final java.lang.String DESCRIPTOR = "android.content.pm.IPackageInstallObserver";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface, when called in the same
            // process, find it through queryLocalInterface and return it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an android.content.pm.IPackageInstallObserver interface,
         * generating a proxy if needed.
         */
        public static android.content.pm.IPackageInstallObserver asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local stub is returned as is, so calls reach it without parcels; the instanceof
            // check skips an object registered under this descriptor with another type.
            if (((iin != null) && (iin instanceof android.content.pm.IPackageInstallObserver))) {
                return ((android.content.pm.IPackageInstallObserver) iin);
            }
            // Any other binder is wrapped, so each call is marshalled and sent with transact.
            return new android.content.pm.IPackageInstallObserver.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_packageInstalled: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    // Arguments are read in the order Proxy.packageInstalled writes them, string
                    // then int; changing the order on one side only would read the wrong fields.
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    // Nothing is written to reply, because the call is oneway and the proxy passes
                    // no reply parcel.
                    this.packageInstalled(_arg0, _arg1);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements android.content.pm.IPackageInstallObserver {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void packageInstalled(java.lang.String packageName, int returnCode) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(returnCode);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so there
                    // is no reply and failures on the receiving side do not reach this caller.
                    mRemote.transact(Stub.TRANSACTION_packageInstalled, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the pooled parcel is returned even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }

        /**
         * FIRST_CALL_TRANSACTION (1) plus 0 gives 1; both sides must use this code, or onTransact
         * hands the call to the default branch.
         */
        static final int TRANSACTION_packageInstalled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void packageInstalled(java.lang.String packageName, int returnCode) throws android.os.RemoteException;
}
