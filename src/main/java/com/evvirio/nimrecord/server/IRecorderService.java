package com.evvirio.nimrecord.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRecorderService extends IInterface {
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

    public static abstract class Stub extends Binder implements IRecorderService {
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
            attachInterface(this, IRecorderService.DESCRIPTOR);
        }

        public static IRecorderService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IRecorderService.DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IRecorderService)) {
                return new Proxy(binder);
            }
            return (IRecorderService) localInterface;
        }

        @Override // android.os.IInterface, android.os.Binder
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = IRecorderService.DESCRIPTOR;
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(descriptor);
            }
            if (code == 1598968902) {
                reply.writeString(descriptor);
                return true;
            }
            boolean flag = false;
            switch (code) {
                case 1:
                    startRecording(data.readString(), data.readString(), data.readInt(), _Parcel.readTypedObject(data, ParcelFileDescriptor.CREATOR));
                    reply.writeNoException();
                    return true;
                case 2:
                    stopRecording();
                    reply.writeNoException();
                    return true;
                case 3:
                    boolean isRecording = isRecording();
                    reply.writeNoException();
                    reply.writeInt(isRecording ? 1 : 0);
                    return true;
                case 4:
                    destroy();
                    reply.writeNoException();
                    return true;
                case 5:
                    boolean startHandoff = startHandoff(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(startHandoff ? 1 : 0);
                    return true;
                case 6:
                    boolean armVoipCapture = armVoipCapture();
                    reply.writeNoException();
                    reply.writeInt(armVoipCapture ? 1 : 0);
                    return true;
                case 7:
                    disarmVoipCapture();
                    reply.writeNoException();
                    return true;
                case 8:
                    boolean startVoipRecording = startVoipRecording(data.readString(), data.readInt(), _Parcel.readTypedObject(data, ParcelFileDescriptor.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(startVoipRecording ? 1 : 0);
                    return true;
                case 9:
                    boolean voipFarPartyHeard = voipFarPartyHeard();
                    reply.writeNoException();
                    reply.writeInt(voipFarPartyHeard ? 1 : 0);
                    return true;
                case 10:
                    int voipCallAppUid = voipCallAppUid();
                    reply.writeNoException();
                    reply.writeInt(voipCallAppUid);
                    return true;
                case 11:
                    String voipCallerName = voipCallerName(data.readString());
                    reply.writeNoException();
                    reply.writeString(voipCallerName);
                    return true;
                case 12:
                    boolean startHandoffHeld = startHandoffHeld(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(startHandoffHeld ? 1 : 0);
                    return true;
                case 13:
                    stopHandoff();
                    reply.writeNoException();
                    return true;
                case 14:
                    String speakerTurns = speakerTurns();
                    reply.writeNoException();
                    reply.writeString(speakerTurns);
                    return true;
                case 15:
                    boolean grantAppOp = grantAppOp(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(grantAppOp ? 1 : 0);
                    return true;
                case 16:
                    boolean grantRole = grantRole(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(grantRole ? 1 : 0);
                    return true;
                case 17:
                    int hostUid = hostUid();
                    reply.writeNoException();
                    reply.writeInt(hostUid);
                    return true;
                case 18:
                    killStaleRecorders();
                    reply.writeNoException();
                    return true;
                case 19:
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    setDiagnosticsEnabled(flag);
                    reply.writeNoException();
                    return true;
                case 20:
                    String[] drainDiagnostics = drainDiagnostics();
                    reply.writeNoException();
                    reply.writeStringArray(drainDiagnostics);
                    return true;
                case 21:
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    setVoipPaused(flag);
                    reply.writeNoException();
                    return true;
                case 22:
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    setVoipSuspended(flag);
                    reply.writeNoException();
                    return true;
                case 23:
                    String diagnosticDump = diagnosticDump(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(diagnosticDump);
                    return true;
                case 24:
                    String captureDiagnostics = captureDiagnostics();
                    reply.writeNoException();
                    reply.writeString(captureDiagnostics);
                    return true;
                case 25:
                    String hostApkPath = hostApkPath();
                    reply.writeNoException();
                    reply.writeString(hostApkPath);
                    return true;
                case 26:
                    int voipCallAnswered = voipCallAnswered(data.readString());
                    reply.writeNoException();
                    reply.writeInt(voipCallAnswered);
                    return true;
                case 27:
                    String captureSelfTest = captureSelfTest();
                    reply.writeNoException();
                    reply.writeString(captureSelfTest);
                    return true;
                case 28:
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    String approveWirelessDebuggingNetwork = approveWirelessDebuggingNetwork(flag);
                    reply.writeNoException();
                    reply.writeString(approveWirelessDebuggingNetwork);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRecorderService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // IRecorderService, android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IRecorderService.DESCRIPTOR;
            }

            @Override // IRecorderService
            public void startRecording(String source, String codec, int bitRate, ParcelFileDescriptor outFd) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(source);
                    data.writeString(codec);
                    data.writeInt(bitRate);
                    _Parcel.writeTypedObject(data, outFd, 0);
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public void stopRecording() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public boolean isRecording() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public void destroy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public boolean startHandoff(String source, int sampleRate, int channels) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(source);
                    data.writeInt(sampleRate);
                    data.writeInt(channels);
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public boolean armVoipCapture() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public void disarmVoipCapture() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public boolean startVoipRecording(String codec, int bitRate, ParcelFileDescriptor outFd) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(codec);
                    data.writeInt(bitRate);
                    _Parcel.writeTypedObject(data, outFd, 0);
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public boolean voipFarPartyHeard() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public int voipCallAppUid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public String voipCallerName(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(packageName);
                    this.mRemote.transact(11, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public boolean startHandoffHeld(String source, int sampleRate, int channels) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(source);
                    data.writeInt(sampleRate);
                    data.writeInt(channels);
                    this.mRemote.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public void stopHandoff() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public String speakerTurns() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(14, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public boolean grantAppOp(String packageName, String opName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(opName);
                    data.writeInt(userId);
                    this.mRemote.transact(15, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public boolean grantRole(String roleName, String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(roleName);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    this.mRemote.transact(16, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public int hostUid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(17, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public void killStaleRecorders() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(18, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public void setDiagnosticsEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    this.mRemote.transact(19, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public String[] drainDiagnostics() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(20, data, reply, 0);
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public void setVoipPaused(boolean paused) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeInt(paused ? 1 : 0);
                    this.mRemote.transact(21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public void setVoipSuspended(boolean suspended) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeInt(suspended ? 1 : 0);
                    this.mRemote.transact(22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public String diagnosticDump(String key, String arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(arg);
                    this.mRemote.transact(23, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public String captureDiagnostics() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(24, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public String hostApkPath() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(25, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public int voipCallAnswered(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeString(packageName);
                    this.mRemote.transact(26, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public String captureSelfTest() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    this.mRemote.transact(27, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // IRecorderService
            public String approveWirelessDebuggingNetwork(boolean alwaysAllow) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRecorderService.DESCRIPTOR);
                    data.writeInt(alwaysAllow ? 1 : 0);
                    this.mRemote.transact(28, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public static class Default implements IRecorderService {
        @Override // IRecorderService
        public String approveWirelessDebuggingNetwork(boolean alwaysAllow) throws RemoteException {
            return null;
        }

        @Override // IRecorderService
        public boolean armVoipCapture() throws RemoteException {
            return false;
        }

        @Override // IRecorderService
        public IBinder asBinder() {
            return null;
        }

        @Override // IRecorderService
        public String captureDiagnostics() throws RemoteException {
            return null;
        }

        @Override // IRecorderService
        public String captureSelfTest() throws RemoteException {
            return null;
        }

        public void destroy() throws RemoteException {
        }

        @Override // IRecorderService
        public String diagnosticDump(String key, String arg) throws RemoteException {
            return null;
        }

        @Override // IRecorderService
        public void disarmVoipCapture() throws RemoteException {
        }

        @Override // IRecorderService
        public String[] drainDiagnostics() throws RemoteException {
            return null;
        }

        @Override // IRecorderService
        public boolean grantAppOp(String packageName, String opName, int userId) throws RemoteException {
            return false;
        }

        @Override // IRecorderService
        public boolean grantRole(String roleName, String packageName, int userId) throws RemoteException {
            return false;
        }

        @Override // IRecorderService
        public String hostApkPath() throws RemoteException {
            return null;
        }

        @Override // IRecorderService
        public int hostUid() throws RemoteException {
            return 0;
        }

        public boolean isRecording() throws RemoteException {
            return false;
        }

        @Override // IRecorderService
        public void killStaleRecorders() throws RemoteException {
        }

        @Override // IRecorderService
        public void setDiagnosticsEnabled(boolean enabled) throws RemoteException {
        }

        @Override // IRecorderService
        public void setVoipPaused(boolean paused) throws RemoteException {
        }

        @Override // IRecorderService
        public void setVoipSuspended(boolean suspended) throws RemoteException {
        }

        @Override // IRecorderService
        public String speakerTurns() throws RemoteException {
            return null;
        }

        @Override // IRecorderService
        public boolean startHandoff(String source, int sampleRate, int channels) throws RemoteException {
            return false;
        }

        @Override // IRecorderService
        public boolean startHandoffHeld(String source, int sampleRate, int channels) throws RemoteException {
            return false;
        }

        public void startRecording(String source, String codec, int bitRate, ParcelFileDescriptor outFd) throws RemoteException {
        }

        @Override // IRecorderService
        public boolean startVoipRecording(String codec, int bitRate, ParcelFileDescriptor outFd) throws RemoteException {
            return false;
        }

        @Override // IRecorderService
        public void stopHandoff() throws RemoteException {
        }

        public void stopRecording() throws RemoteException {
        }

        @Override // IRecorderService
        public int voipCallAnswered(String packageName) throws RemoteException {
            return 0;
        }

        @Override // IRecorderService
        public int voipCallAppUid() throws RemoteException {
            return 0;
        }

        @Override // IRecorderService
        public String voipCallerName(String packageName) throws RemoteException {
            return null;
        }

        @Override // IRecorderService
        public boolean voipFarPartyHeard() throws RemoteException {
            return false;
        }
    }

    public static class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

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
