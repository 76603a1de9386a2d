package com.evvirio.nimrecord.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * This is the binder contract for the recorder service. DESCRIPTOR names the interface on the wire
 * and must be identical in client and service, or every call fails the interface check.
 */
public interface IRecorderService extends IInterface {
    /**
     * Changing this string breaks calls between builds that disagree on it, because
     * enforceInterface compares it exactly.
     */
    String DESCRIPTOR = "com.evvirio.nimrecord.server.IRecorderService";

    String approveWirelessDebuggingNetwork(boolean alwaysAllow) throws RemoteException;

    boolean armVoipCapture() throws RemoteException;

    String captureDiagnostics() throws RemoteException;

    String captureSelfTest() throws RemoteException;

    void destroy() throws RemoteException;

    String diagnosticDump(String key, String arg) throws RemoteException;

    void disarmVoipCapture() throws RemoteException;

    String[] drainDiagnostics() throws RemoteException;

    boolean grantAppOp(String packageName, String opName, int userId) throws RemoteException;

    boolean grantRole(String roleName, String packageName, int userId) throws RemoteException;

    String hostApkPath() throws RemoteException;

    int hostUid() throws RemoteException;

    boolean isRecording() throws RemoteException;

    void killStaleRecorders() throws RemoteException;

    void setDiagnosticsEnabled(boolean enabled) throws RemoteException;

    void setVoipPaused(boolean paused) throws RemoteException;

    void setVoipSuspended(boolean suspended) throws RemoteException;

    String speakerTurns() throws RemoteException;

    boolean startHandoff(String source, int sampleRate, int channels) throws RemoteException;

    boolean startHandoffHeld(String source, int sampleRate, int channels) throws RemoteException;

    void startRecording(String source, String codec, int bitRate, ParcelFileDescriptor outFd) throws RemoteException;

    boolean startVoipRecording(String codec, int bitRate, ParcelFileDescriptor outFd) throws RemoteException;

    void stopHandoff() throws RemoteException;

    void stopRecording() throws RemoteException;

    int voipCallAnswered(String packageName) throws RemoteException;

    int voipCallAppUid() throws RemoteException;

    String voipCallerName(String packageName) throws RemoteException;

    boolean voipFarPartyHeard() throws RemoteException;

    /**
     * This is the server-side base class. The service extends it, implements the methods, and
     * returns it as its binder; onTransact unpacks each incoming call and invokes the matching
     * method.
     */
    public static abstract class Stub extends Binder implements IRecorderService {
        /**
         * Transaction codes are the wire contract between Proxy and Stub: each number is fixed per
         * method, not by declaration order, and both processes must use the same table.
         * Renumbering or reusing a code makes a peer built against the old table dispatch to the
         * wrong method and misread its arguments. Codes run 1 to 28 with no gaps, and each is an
         * offset from IBinder.FIRST_CALL_TRANSACTION, which is 1.
         */
        static final int TRANSACTION_approveWirelessDebuggingNetwork = 28;
        static final int TRANSACTION_armVoipCapture = 6;
        static final int TRANSACTION_captureDiagnostics = 24;
        static final int TRANSACTION_captureSelfTest = 27;
        static final int TRANSACTION_destroy = 4;
        static final int TRANSACTION_diagnosticDump = 23;
        static final int TRANSACTION_disarmVoipCapture = 7;
        static final int TRANSACTION_drainDiagnostics = 20;
        static final int TRANSACTION_grantAppOp = 15;
        static final int TRANSACTION_grantRole = 16;
        static final int TRANSACTION_hostApkPath = 25;
        static final int TRANSACTION_hostUid = 17;
        static final int TRANSACTION_isRecording = 3;
        static final int TRANSACTION_killStaleRecorders = 18;
        static final int TRANSACTION_setDiagnosticsEnabled = 19;
        static final int TRANSACTION_setVoipPaused = 21;
        static final int TRANSACTION_setVoipSuspended = 22;
        static final int TRANSACTION_speakerTurns = 14;
        static final int TRANSACTION_startHandoff = 5;
        static final int TRANSACTION_startHandoffHeld = 12;
        static final int TRANSACTION_startRecording = 1;
        static final int TRANSACTION_startVoipRecording = 8;
        static final int TRANSACTION_stopHandoff = 13;
        static final int TRANSACTION_stopRecording = 2;
        static final int TRANSACTION_voipCallAnswered = 26;
        static final int TRANSACTION_voipCallAppUid = 10;
        static final int TRANSACTION_voipCallerName = 11;
        static final int TRANSACTION_voipFarPartyHeard = 9;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface find this object
            // in-process. Without it, even local callers would go through a Proxy.
            attachInterface(this, IRecorderService.DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. In the same process it returns the Stub itself, so calls
         * are direct Java calls with no parceling and arguments are not copied. Across processes
         * it wraps the binder in a Proxy that marshals each call.
         */
        public static IRecorderService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IRecorderService.DESCRIPTOR);
            // queryLocalInterface returns null for a remote binder, so a Proxy is built in that
            // case. The instanceof test also rejects a local object registered under this
            // descriptor that does not implement the interface.
            if (localInterface == null || !(localInterface instanceof IRecorderService)) {
                return new Proxy(binder);
            }
            return (IRecorderService) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every case must read its arguments in exactly the order and types the matching Proxy
            // method wrote them. Parcels carry no field names, so swapping two reads of the same
            // type still succeeds but delivers the values to the wrong parameters.
            String descriptor = IRecorderService.DESCRIPTOR;
            // The interface token is checked only for application call codes. System codes such as
            // INTERFACE_TRANSACTION arrive without a token and must not be checked. A token
            // mismatch throws SecurityException before any method runs.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // The descriptor is answered directly so callers can ask which interface this binder
            // implements without a token. This check must stay ahead of the switch; the switch
            // would pass the code to super.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            // One flag is shared by the four boolean-argument cases. It is safe to share because
            // each case returns before another can run, so it is always false on entry. Any
            // nonzero int decodes as true, not just 1.
            boolean flag = false;
            switch (code) {
                case TRANSACTION_startRecording:
                    // The descriptor argument is preceded by a presence marker. A zero marker
                    // yields a null outFd, which startRecording must tolerate; see
                    // _Parcel.readTypedObject.
                    startRecording(data.readString(), data.readString(), data.readInt(), _Parcel.readTypedObject(data, ParcelFileDescriptor.CREATOR));
                    // writeNoException must come before any result. The Proxy calls readException
                    // first and reads the result only after it.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopRecording:
                    stopRecording();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isRecording:
                    boolean isRecording = isRecording();
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0. The Proxy treats any nonzero value as true.
                    reply.writeInt(isRecording ? 1 : 0);
                    return true;
                case TRANSACTION_destroy:
                    destroy();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startHandoff:
                    boolean startHandoff = startHandoff(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(startHandoff ? 1 : 0);
                    return true;
                case TRANSACTION_armVoipCapture:
                    boolean armVoipCapture = armVoipCapture();
                    reply.writeNoException();
                    reply.writeInt(armVoipCapture ? 1 : 0);
                    return true;
                case TRANSACTION_disarmVoipCapture:
                    disarmVoipCapture();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startVoipRecording:
                    boolean startVoipRecording = startVoipRecording(data.readString(), data.readInt(), _Parcel.readTypedObject(data, ParcelFileDescriptor.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(startVoipRecording ? 1 : 0);
                    return true;
                case TRANSACTION_voipFarPartyHeard:
                    boolean voipFarPartyHeard = voipFarPartyHeard();
                    reply.writeNoException();
                    reply.writeInt(voipFarPartyHeard ? 1 : 0);
                    return true;
                case TRANSACTION_voipCallAppUid:
                    int voipCallAppUid = voipCallAppUid();
                    reply.writeNoException();
                    reply.writeInt(voipCallAppUid);
                    return true;
                case TRANSACTION_voipCallerName:
                    String voipCallerName = voipCallerName(data.readString());
                    reply.writeNoException();
                    reply.writeString(voipCallerName);
                    return true;
                case TRANSACTION_startHandoffHeld:
                    boolean startHandoffHeld = startHandoffHeld(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(startHandoffHeld ? 1 : 0);
                    return true;
                case TRANSACTION_stopHandoff:
                    stopHandoff();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_speakerTurns:
                    String speakerTurns = speakerTurns();
                    reply.writeNoException();
                    reply.writeString(speakerTurns);
                    return true;
                case TRANSACTION_grantAppOp:
                    boolean grantAppOp = grantAppOp(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(grantAppOp ? 1 : 0);
                    return true;
                case TRANSACTION_grantRole:
                    boolean grantRole = grantRole(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(grantRole ? 1 : 0);
                    return true;
                case TRANSACTION_hostUid:
                    int hostUid = hostUid();
                    reply.writeNoException();
                    reply.writeInt(hostUid);
                    return true;
                case TRANSACTION_killStaleRecorders:
                    killStaleRecorders();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setDiagnosticsEnabled:
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    setDiagnosticsEnabled(flag);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_drainDiagnostics:
                    String[] drainDiagnostics = drainDiagnostics();
                    reply.writeNoException();
                    // A null array is written as length -1, and the Proxy's createStringArray
                    // turns it back into null. Callers must therefore handle both null and an
                    // empty array.
                    reply.writeStringArray(drainDiagnostics);
                    return true;
                case TRANSACTION_setVoipPaused:
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    setVoipPaused(flag);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setVoipSuspended:
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    setVoipSuspended(flag);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_diagnosticDump:
                    String diagnosticDump = diagnosticDump(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(diagnosticDump);
                    return true;
                case TRANSACTION_captureDiagnostics:
                    String captureDiagnostics = captureDiagnostics();
                    reply.writeNoException();
                    reply.writeString(captureDiagnostics);
                    return true;
                case TRANSACTION_hostApkPath:
                    String hostApkPath = hostApkPath();
                    reply.writeNoException();
                    reply.writeString(hostApkPath);
                    return true;
                case TRANSACTION_voipCallAnswered:
                    int voipCallAnswered = voipCallAnswered(data.readString());
                    reply.writeNoException();
                    reply.writeInt(voipCallAnswered);
                    return true;
                case TRANSACTION_captureSelfTest:
                    String captureSelfTest = captureSelfTest();
                    reply.writeNoException();
                    reply.writeString(captureSelfTest);
                    return true;
                case TRANSACTION_approveWirelessDebuggingNetwork:
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    String approveWirelessDebuggingNetwork = approveWirelessDebuggingNetwork(flag);
                    reply.writeNoException();
                    reply.writeString(approveWirelessDebuggingNetwork);
                    return true;
                // Unknown codes go to Binder, which handles the remaining system transactions and
                // returns false for anything else.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * This is the client-side stub. Each method writes the token and arguments, makes a
         * blocking call, rethrows any remote exception, and then reads the result. It holds no
         * state beyond the remote binder.
         */
        private static class Proxy implements IRecorderService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // This returns the remote binder, not the proxy, so identity comparisons and death
                // links refer to the service object.
                return this.mRemote;
            }

            /**
             * The descriptor is answered locally from the constant without a binder call.
             */
            public String getInterfaceDescriptor() {
                return IRecorderService.DESCRIPTOR;
            }

            @Override
            public void startRecording(String source, String codec, int bitRate, ParcelFileDescriptor outFd) throws RemoteException {
                // Parcels come from a shared pool. Both must be recycled in finally, even when
                // transact or readException throws, or the pool leaks.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first, because onTransact enforces it before
                    // reading any argument.
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(source);
                    data.writeString(codec);
                    data.writeInt(bitRate);
                    // Flag 0, rather than PARCELABLE_WRITE_RETURN_VALUE, leaves the caller's
                    // descriptor open after the call. Closing outFd stays the caller's job. The
                    // service receives its own duplicate of the descriptor.
                    _Parcel.writeTypedObject(data, outFd, 0);
                    // Flag 0 makes this a two-way call: the thread blocks until the service
                    // replies. Void methods still wait, so their server-side exceptions reach the
                    // caller. A dead service surfaces as RemoteException.
                    this.mRemote.transact(Stub.TRANSACTION_startRecording, data, reply, 0);
                    // This rethrows an exception the service reported through the reply, such as
                    // SecurityException or IllegalArgumentException, before any result is read.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopRecording() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_stopRecording, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRecording() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isRecording, data, reply, 0);
                    reply.readException();
                    // Any nonzero int is true, matching the 1 or 0 the Stub writes.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void destroy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_destroy, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startHandoff(String source, int sampleRate, int channels) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(source);
                    data.writeInt(sampleRate);
                    data.writeInt(channels);
                    this.mRemote.transact(Stub.TRANSACTION_startHandoff, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean armVoipCapture() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_armVoipCapture, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void disarmVoipCapture() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_disarmVoipCapture, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startVoipRecording(String codec, int bitRate, ParcelFileDescriptor outFd) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(codec);
                    data.writeInt(bitRate);
                    _Parcel.writeTypedObject(data, outFd, 0);
                    this.mRemote.transact(Stub.TRANSACTION_startVoipRecording, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean voipFarPartyHeard() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_voipFarPartyHeard, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int voipCallAppUid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_voipCallAppUid, data, reply, 0);
                    reply.readException();
                    // The int is passed through unchanged; its meaning is defined by the service.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String voipCallerName(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_voipCallerName, data, reply, 0);
                    reply.readException();
                    // This may be null if the service returned null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startHandoffHeld(String source, int sampleRate, int channels) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(source);
                    data.writeInt(sampleRate);
                    data.writeInt(channels);
                    this.mRemote.transact(Stub.TRANSACTION_startHandoffHeld, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopHandoff() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_stopHandoff, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String speakerTurns() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_speakerTurns, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean grantAppOp(String packageName, String opName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(opName);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_grantAppOp, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean grantRole(String roleName, String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(roleName);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_grantRole, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int hostUid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_hostUid, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void killStaleRecorders() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_killStaleRecorders, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDiagnosticsEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    // The boolean is sent as 1 or 0; the Stub decodes any nonzero value as true.
                    data.writeInt(enabled ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_setDiagnosticsEnabled, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] drainDiagnostics() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_drainDiagnostics, data, reply, 0);
                    reply.readException();
                    // This returns null when the service sent a null array, not an empty one.
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setVoipPaused(boolean paused) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeInt(paused ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_setVoipPaused, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setVoipSuspended(boolean suspended) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeInt(suspended ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_setVoipSuspended, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String diagnosticDump(String key, String arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(arg);
                    this.mRemote.transact(Stub.TRANSACTION_diagnosticDump, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String captureDiagnostics() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_captureDiagnostics, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String hostApkPath() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_hostApkPath, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int voipCallAnswered(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_voipCallAnswered, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String captureSelfTest() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_captureSelfTest, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String approveWirelessDebuggingNetwork(boolean alwaysAllow) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeInt(alwaysAllow ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_approveWirelessDebuggingNetwork, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * This is a no-op implementation: every method returns null, false or 0 and has no side
     * effect. asBinder is null, so this object cannot be passed across processes.
     */
    public static class Default implements IRecorderService {
        @Override
        public String approveWirelessDebuggingNetwork(boolean alwaysAllow) throws RemoteException {
            return null;
        }

        @Override
        public boolean armVoipCapture() throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String captureDiagnostics() throws RemoteException {
            return null;
        }

        @Override
        public String captureSelfTest() throws RemoteException {
            return null;
        }

        public void destroy() throws RemoteException {
        }

        @Override
        public String diagnosticDump(String key, String arg) throws RemoteException {
            return null;
        }

        @Override
        public void disarmVoipCapture() throws RemoteException {
        }

        @Override
        public String[] drainDiagnostics() throws RemoteException {
            return null;
        }

        @Override
        public boolean grantAppOp(String packageName, String opName, int userId) throws RemoteException {
            return false;
        }

        @Override
        public boolean grantRole(String roleName, String packageName, int userId) throws RemoteException {
            return false;
        }

        @Override
        public String hostApkPath() throws RemoteException {
            return null;
        }

        @Override
        public int hostUid() throws RemoteException {
            return 0;
        }

        public boolean isRecording() throws RemoteException {
            return false;
        }

        @Override
        public void killStaleRecorders() throws RemoteException {
        }

        @Override
        public void setDiagnosticsEnabled(boolean enabled) throws RemoteException {
        }

        @Override
        public void setVoipPaused(boolean paused) throws RemoteException {
        }

        @Override
        public void setVoipSuspended(boolean suspended) throws RemoteException {
        }

        @Override
        public String speakerTurns() throws RemoteException {
            return null;
        }

        @Override
        public boolean startHandoff(String source, int sampleRate, int channels) throws RemoteException {
            return false;
        }

        @Override
        public boolean startHandoffHeld(String source, int sampleRate, int channels) throws RemoteException {
            return false;
        }

        public void startRecording(String source, String codec, int bitRate, ParcelFileDescriptor outFd) throws RemoteException {
        }

        @Override
        public boolean startVoipRecording(String codec, int bitRate, ParcelFileDescriptor outFd) throws RemoteException {
            return false;
        }

        @Override
        public void stopHandoff() throws RemoteException {
        }

        public void stopRecording() throws RemoteException {
        }

        @Override
        public int voipCallAnswered(String packageName) throws RemoteException {
            return 0;
        }

        @Override
        public int voipCallAppUid() throws RemoteException {
            return 0;
        }

        @Override
        public String voipCallerName(String packageName) throws RemoteException {
            return null;
        }

        @Override
        public boolean voipFarPartyHeard() throws RemoteException {
            return false;
        }
    }

    public static class _Parcel {
        /**
         * The leading int is a presence marker: 0 means null and nothing follows, and any other
         * value means the object's fields follow. This must mirror writeTypedObject exactly or
         * every later read in the parcel shifts.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * This writes marker 1 and then the object, or marker 0 alone for null, so a null argument
         * still occupies one int on the wire.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
