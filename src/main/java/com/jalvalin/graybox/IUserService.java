/*
 * Written by hand as the aidl tool would generate it from:
 *   interface IUserService {
 *       String exec(String command) = 0;
 *       String execDir(String command, String dir) = 1;
 *       void exit() = 2;
 *       void destroy() = 16777114; // Shizuku's USER_SERVICE_TRANSACTION_destroy (16777115)
 *   }
 */
package com.jalvalin.graybox;

public interface IUserService extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.jalvalin.graybox.IUserService {
        /**
         * Written as the interface token by each proxy call, checked by enforceInterface in
         * onTransact, and used as the queryLocalInterface key; both sides must agree on it.
         */
        private static final java.lang.String DESCRIPTOR = "com.jalvalin.graybox.IUserService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Lets asInterface in the process hosting the stub return the stub itself through
            // queryLocalInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.jalvalin.graybox.IUserService interface,
         * generating a proxy if needed.
         */
        public static com.jalvalin.graybox.IUserService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In-process callers get the stub directly and call its methods without parcels; any
            // other binder is wrapped in a Proxy.
            if (((iin != null) && (iin instanceof com.jalvalin.graybox.IUserService))) {
                return ((com.jalvalin.graybox.IUserService) iin);
            }
            return new com.jalvalin.graybox.IUserService.Stub.Proxy(obj);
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
                // Reads the command, runs exec on this side, then writes the no-exception header
                // followed by the result string, which is the order Proxy.exec reads them back.
                case TRANSACTION_exec: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _result = this.exec(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Two strings are read, command first and dir second, matching the write order in
                // Proxy.execDir; swapping the order on one side alone would swap the arguments.
                case TRANSACTION_execDir: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _result = this.execDir(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // exit and destroy take no arguments and return nothing, but they still write the
                // no-exception header because their proxies call readException.
                case TRANSACTION_exit: {
                    data.enforceInterface(descriptor);
                    this.exit();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_destroy: {
                    data.enforceInterface(descriptor);
                    this.destroy();
                    reply.writeNoException();
                    return true;
                }
                // Codes not listed here, including unknown ones, go to Binder's own handling.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.jalvalin.graybox.IUserService {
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
            public java.lang.String exec(java.lang.String command) throws android.os.RemoteException {
                // Two pooled parcels are used: one for the arguments, and one for the reply that
                // this synchronous call waits for.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    // Flags 0 makes this a two-way call, so transact blocks until onTransact on
                    // the other side returns.
                    mRemote.transact(Stub.TRANSACTION_exec, _data, _reply, 0);
                    // If the remote side reported an exception in place of the no-exception
                    // header, it is rethrown here before any result is read.
                    _reply.readException();
                    // Null when the remote exec returned null, since writeString(null) is read
                    // back as null.
                    _result = _reply.readString();
                } finally {
                    // Both parcels are recycled in finally, also when transact or readException
                    // throws; _result is returned only after a successful read.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String execDir(java.lang.String command, java.lang.String dir) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    _data.writeString(dir);
                    // Same two-way pattern as exec, with dir written as the second argument.
                    mRemote.transact(Stub.TRANSACTION_execDir, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void exit() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // There is no result to read, but the reply is still needed so readException
                    // can report a failure on the remote side.
                    mRemote.transact(Stub.TRANSACTION_exit, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void destroy() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_destroy, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Each code is FIRST_CALL_TRANSACTION (1) plus the number the header comment assigns, so
         * exec, execDir and exit are 1, 2 and 3.
         */
        static final int TRANSACTION_exec = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_execDir = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_exit = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        /**
         * 1 + 16777114 = 16777115, the code the header comment gives for Shizuku's destroy, so a
         * destroy sent with that code reaches the TRANSACTION_destroy case.
         */
        static final int TRANSACTION_destroy = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16777114);
    }

    /**
     * Through a Proxy, the result can be null because it passes through readString, and a failed
     * transport surfaces as RemoteException.
     */
    public java.lang.String exec(java.lang.String command) throws android.os.RemoteException;

    /**
     * The proxy sends command and dir in that order; onTransact reads them in the same order.
     */
    public java.lang.String execDir(java.lang.String command, java.lang.String dir) throws android.os.RemoteException;

    public void exit() throws android.os.RemoteException;

    public void destroy() throws android.os.RemoteException;
}
