/*
 * Defines a Binder interface through which overlay lifecycle, input, visibility and mode events
 * cross process boundaries, using Android's Stub and Proxy pattern. Stub is the receiving side:
 * onTransact checks the interface token, unpacks arguments from the Parcel in a fixed order and
 * calls the matching abstract method. Proxy is the sending side: it writes the token and the same
 * arguments in the same order, then calls transact with a transaction code. asInterface chooses
 * between them, returning the local object when caller and callee share a process and a Proxy
 * otherwise. isDashboardTab, onTrigger, onDisable and getVROverlayId wait for a reply; every other
 * call is sent one-way.
 */
package com.htc.vr.sdk.overlay;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;

public interface IVROverlayEventCallback extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements IVROverlayEventCallback{
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * every Stub case except INTERFACE_TRANSACTION. Both ends must carry the identical string,
         * or enforceInterface rejects the call with an exception before any argument is read.
         */
        private static final java.lang.String DESCRIPTOR = "com.htc.vr.sdk.overlay.IVROverlayEventCallback";

        /**
         * Transaction codes are fixed offsets from FIRST_CALL_TRANSACTION and must agree between
         * the sending and receiving builds. For example, onReceiveEvent is FIRST_CALL_TRANSACTION
         * + 18. Inserting or reordering a code would make a peer built with the old numbering
         * dispatch to the wrong method.
         */
        static final int TRANSACTION_isDashboardTab = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onVROverlayResume = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onVROverlayPause = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onVROverlayDestroy = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onVRActivityChanged = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onTrigger = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onDisable = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onButtonEvent = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_onRayEvent = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_onOverlayShow = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_onOverlayDismiss = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getVROverlayId = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_onButtonDeviceEvent = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_onDefaultTriggerIdChanged = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_notifyServerShow = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_notifyServerHide = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_onInteractionModeChange = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_onGazeTriggerChange = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_onReceiveEvent = (IBinder.FIRST_CALL_TRANSACTION + 18);
        /**
         * attachInterface registers this object under DESCRIPTOR, which is what lets
         * queryLocalInterface in asInterface find it inside the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process that was attached under DESCRIPTOR
         * is returned as it is, so calls become direct Java calls with no parceling. Any other
         * binder is wrapped in a new Proxy.
         */
        public static IVROverlayEventCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IVROverlayEventCallback))) {
                return ((IVROverlayEventCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is itself the Binder object, so it hands out itself.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // The framework's descriptor query is answered with DESCRIPTOR and, unlike the
                // other cases, without enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isDashboardTab: {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int, 1 for true and 0 for false, and the Proxy
                    // turns it back with 0 != readInt.
                    boolean _result = this.isDashboardTab();
                    // Must come before the result, because the Proxy calls readException before it
                    // reads the int.
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_onVROverlayResume: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing is written to reply here or in the other one-way cases, since the
                    // Proxy sends them with FLAG_ONEWAY and a null reply parcel.
                    this.onVROverlayResume();
                    return true;
                }
                case TRANSACTION_onVROverlayPause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onVROverlayPause();
                    return true;
                }
                case TRANSACTION_onVROverlayDestroy: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onVROverlayDestroy();
                    return true;
                }
                case TRANSACTION_onVRActivityChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onVRActivityChanged();
                    return true;
                }
                case TRANSACTION_onTrigger: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    // onTrigger and onDisable are two-way calls. The caller stays blocked in
                    // transact until this returns, and writeNoException lets its readException
                    // complete normally.
                    this.onTrigger(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onDisable: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onDisable(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onButtonEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    com.htc.vr.sdk.VREventType _arg0;
                    // Each parcelable argument is preceded by an int marker: non-zero means an
                    // object body follows, and 0 means null with no body. Both markers and bodies
                    // are read in the order type, then inputId, matching the Proxy's writes.
                    if ((0 != data.readInt())) {
                        _arg0 = com.htc.vr.sdk.VREventType.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    com.htc.vr.sdk.VRInputId _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = com.htc.vr.sdk.VRInputId.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.onButtonEvent(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onRayEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Read in exactly the order the Proxy writes them: int state, float x, float
                    // y, int index. Reading in any other order would reinterpret the bytes as the
                    // wrong fields.
                    _arg0 = data.readInt();
                    float _arg1;
                    _arg1 = data.readFloat();
                    float _arg2;
                    _arg2 = data.readFloat();
                    int _arg3;
                    _arg3 = data.readInt();
                    this.onRayEvent(_arg0, _arg1, _arg2,_arg3);
                    return true;
                }
                case TRANSACTION_onOverlayShow: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onOverlayShow(_arg0);
                    return true;
                }
                case TRANSACTION_onOverlayDismiss: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onOverlayDismiss(_arg0);
                    return true;
                }
                case TRANSACTION_getVROverlayId:{
                    data.enforceInterface(DESCRIPTOR);
                    // The id is written after writeNoException and read back as the return value
                    // of the Proxy's getVROverlayId.
                    int overlayId = this.getVROverlayId();
                    reply.writeNoException();
                    reply.writeInt(overlayId);
                    return  true;
                }
                case TRANSACTION_onButtonDeviceEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    com.htc.vr.sdk.VREventType _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.htc.vr.sdk.VREventType.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    com.htc.vr.sdk.VRInputId _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = com.htc.vr.sdk.VRInputId.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    int _arg2;
                    // The device index sits after both parcelables, so it is read only once both
                    // presence markers and any bodies have been consumed.
                    _arg2 = data.readInt();
                    this.onButtonDeviceEvent(_arg0, _arg1,_arg2);
                    return true;
                }
                case TRANSACTION_onDefaultTriggerIdChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    com.htc.vr.sdk.VRInputId defaultTrigger;
                    if ((0 != data.readInt())) {
                        defaultTrigger = com.htc.vr.sdk.VRInputId.CREATOR.createFromParcel(data);
                    } else {
                        defaultTrigger = null;
                    }
                    this.onDefaultTriggerIdChanged(defaultTrigger);
                    return true;
                }
                case TRANSACTION_notifyServerShow: {
                    data.enforceInterface(DESCRIPTOR);
                    this.notifyServerShow();
                    return true;
                }
                case TRANSACTION_notifyServerHide: {
                    data.enforceInterface(DESCRIPTOR);
                    this.notifyServerHide();
                    return true;
                }
                case TRANSACTION_onInteractionModeChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // A single int, read without a presence marker because primitives are never
                    // null.
                    int mode = data.readInt();
                    this.onInteractionModeChange(mode);
                    return true;
                }
                case TRANSACTION_onGazeTriggerChange: {
                    data.enforceInterface(DESCRIPTOR);
                    int delay = data.readInt();
                    this.onGazeTriggerChange(delay);
                    return true;
                }
                case TRANSACTION_onReceiveEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    int action = data.readInt();
                    // The third int is passed into the parameter named from in the abstract
                    // method, while the Proxy names it deviceIndex. Only its position, after type
                    // and action, links the two ends.
                    int Meta = data.readInt();
                    this.onReceiveEvent(type,action,Meta);
                    return true;
                }
            }
            // Codes not handled above fall to Binder's default handling, which includes the
            // framework's built-in transactions.
            return super.onTransact(code, data, reply, flags);

        }

        /**
         * Wraps a binder that belongs to another process. Each method obtains Parcels from the
         * shared pool and recycles them in finally, so they go back even when transact throws.
         */
        private static class Proxy implements IVROverlayEventCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the wrapped remote binder rather than this wrapper, so handing a Proxy
                // to another process passes along the original reference.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public boolean isDashboardTab() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    // The token goes first so that the Stub's enforceInterface can check it before
                    // reading any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 make this a blocking two-way call, and the remote result arrives
                    // in _reply.
                    mRemote.transact(Stub.TRANSACTION_isDashboardTab, _data, _reply, 0);
                    // Rethrows on the calling side any exception the receiving side wrote into the
                    // reply; otherwise it consumes the no-exception header that the Stub wrote
                    // first.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onVROverlayResume() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY returns once the call is queued. With no reply parcel, errors
                    // thrown by the receiving method are not reported back to the caller.
                    mRemote.transact(Stub.TRANSACTION_onVROverlayResume, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // recycle returns the parcel to the pool, so it must not be touched after this
                    // point.
                    _data.recycle();
                }
            }

            @Override
            public void onVROverlayPause() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onVROverlayPause, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onVROverlayDestroy() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onVROverlayDestroy, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onVRActivityChanged() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onVRActivityChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onTrigger(int number) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(number);
                    // Two-way like isDashboardTab, but nothing is read after readException; the
                    // reply only confirms the call finished without error.
                    mRemote.transact(Stub.TRANSACTION_onTrigger, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDisable(int number) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(number);
                    mRemote.transact(Stub.TRANSACTION_onDisable, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onButtonEvent(com.htc.vr.sdk.VREventType type, com.htc.vr.sdk.VRInputId inputId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Marker 1 followed by the object's own writeToParcel output, or marker 0
                    // alone for null. The Stub reads the marker to decide whether to call CREATOR.
                    if ((type != null)) {
                        _data.writeInt(1);
                        type.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if ((inputId != null)) {
                        _data.writeInt(1);
                        inputId.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onButtonEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onRayEvent(int state, float x, float y,int index) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    _data.writeFloat(x);
                    _data.writeFloat(y);
                    // The order int, float, float, int must stay in step with the
                    // TRANSACTION_onRayEvent case in onTransact.
                    _data.writeInt(index);

                    mRemote.transact(Stub.TRANSACTION_onRayEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onOverlayShow(int overlayId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(overlayId);
                    mRemote.transact(Stub.TRANSACTION_onOverlayShow, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onOverlayDismiss(int overlayId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(overlayId);
                    mRemote.transact(Stub.TRANSACTION_onOverlayDismiss, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public int getVROverlayId() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVROverlayId, _data, _reply, 0);
                    _reply.readException();
                    // Reached only if readException did not throw, and _result is set before
                    // finally recycles the reply it comes from.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onButtonDeviceEvent(com.htc.vr.sdk.VREventType type, com.htc.vr.sdk.VRInputId inputId,int deviceIndex) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((type != null)) {
                        _data.writeInt(1);
                        type.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if ((inputId != null)) {
                        _data.writeInt(1);
                        inputId.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Written after both parcelables, matching the read order in the
                    // TRANSACTION_onButtonDeviceEvent case.
                    _data.writeInt(deviceIndex);
                    mRemote.transact(Stub.TRANSACTION_onButtonDeviceEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onDefaultTriggerIdChanged(com.htc.vr.sdk.VRInputId inputId) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null inputId reaches the receiver as null through the 0 marker, with no
                    // object body written.
                    if ((inputId != null)) {
                        _data.writeInt(1);
                        inputId.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onDefaultTriggerIdChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }finally {
                    _data.recycle();
                }
            }

            @Override
            public void notifyServerShow() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // notifyServerShow and notifyServerHide carry only the interface token; the
                    // transaction code alone tells the receiver which one was sent.
                    mRemote.transact(Stub.TRANSACTION_notifyServerShow, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }finally {
                    _data.recycle();
                }
            }

            @Override
            public void notifyServerHide() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_notifyServerHide, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }finally {
                    _data.recycle();
                }
            }

            @Override
            public void onInteractionModeChange(int mode) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_onInteractionModeChange, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }finally {
                    _data.recycle();
                }
            }

            @Override
            public void onGazeTriggerChange(int trigger) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The value named trigger here is read as delay in onTransact; only its
                    // position links the two ends.
                    _data.writeInt(trigger);
                    mRemote.transact(Stub.TRANSACTION_onGazeTriggerChange, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }finally {
                    _data.recycle();
                }
            }

            @Override
            public void onReceiveEvent(int type, int action, int deviceIndex) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(action);
                    // Written third, after type and action, and read back into the variable named
                    // Meta on the receiving side.
                    _data.writeInt(deviceIndex);
                    mRemote.transact(Stub.TRANSACTION_onReceiveEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }finally {
                    _data.recycle();
                }
            }
        }
    }
    /**
     * Methods that a Stub subclass implements and a Proxy forwards. When asInterface returns the
     * local object, they run directly on the caller's thread; a call from another process runs on
     * a Binder thread of the receiving process.
     */
    public boolean isDashboardTab() throws RemoteException;
    public void onVROverlayResume() throws RemoteException;
    public void onVROverlayPause() throws RemoteException;
    public void onVROverlayDestroy() throws RemoteException;
    public void onVRActivityChanged() throws RemoteException;
    public void onTrigger(int dashboardViewId) throws RemoteException;
    public void onDisable(int dashboardViewId) throws RemoteException;
    /**
     * Either argument may arrive as null when the sender passed null, since presence is carried by
     * a marker int.
     */
    public void onButtonEvent(com.htc.vr.sdk.VREventType state,com.htc.vr.sdk.VRInputId id) throws RemoteException;
    public void onRayEvent(int state, float x, float y,int index) throws RemoteException;
    public void onOverlayShow(int overlayId) throws RemoteException;
    public void onOverlayDismiss(int overlayId) throws RemoteException;
    /**
     * Through a Proxy this blocks until the remote side answers, and the value is whatever its
     * implementation returns.
     */
    public int getVROverlayId() throws RemoteException;
    public void onButtonDeviceEvent(VREventType type, VRInputId inputId, int deviceIndex) throws RemoteException;
    public void onDefaultTriggerIdChanged(VRInputId defaultTrigger) throws RemoteException;
    public void notifyServerShow() throws RemoteException;
    public void notifyServerHide() throws RemoteException;
    public void onInteractionModeChange(int mode) throws RemoteException;
    public void onGazeTriggerChange(int trigger) throws RemoteException;
    /**
     * The third value is sent by the Proxy under the name deviceIndex, in the position after
     * action.
     */
    public void onReceiveEvent(int type,int action,int from) throws RemoteException;
}
