/*
 * Defines two binder calls into the background service, doNothing and setNextScanDue, and the
 * plumbing that carries them across processes. A caller holding an IBinder goes through
 * asInterface: in the same process it gets the Stub implementation itself, otherwise a Proxy that
 * writes the interface token and arguments into a Parcel and calls transact. On the service side
 * onTransact checks the token, reads the arguments in the same order and dispatches to the
 * abstract methods.
 */
package com.bribetor.bestwifi;

public interface IBackgroundService extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.bribetor.bestwifi.IBackgroundService
{
private static final java.lang.String DESCRIPTOR = "com.bribetor.bestwifi.IBackgroundService";
/** Construct the stub at attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.bribetor.bestwifi.IBackgroundService interface,
 * generating a proxy if needed.
 */
public static com.bribetor.bestwifi.IBackgroundService asInterface(android.os.IBinder obj)
{
if ((obj==null)) {
return null;
}
// queryLocalInterface finds the object attached in the Stub constructor under DESCRIPTOR, which
// lets same-process callers skip parceling.
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof com.bribetor.bestwifi.IBackgroundService))) {
return ((com.bribetor.bestwifi.IBackgroundService)iin);
}
return new com.bribetor.bestwifi.IBackgroundService.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_doNothing:
{
// Rejects a parcel whose interface token differs from DESCRIPTOR, so Proxy and Stub must use the
// same descriptor string.
data.enforceInterface(DESCRIPTOR);
this.doNothing();
reply.writeNoException();
return true;
}
case TRANSACTION_setNextScanDue:
{
data.enforceInterface(DESCRIPTOR);
long _arg0;
_arg0 = data.readLong();
this.setNextScanDue(_arg0);
reply.writeNoException();
return true;
}
}
// Codes not handled above fall through to Binder's default handling.
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements com.bribetor.bestwifi.IBackgroundService
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
@Override public void doNothing() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_doNothing, _data, _reply, 0);
// Rethrows on the caller's side any exception the stub wrote in place of writeNoException.
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public void setNextScanDue(long timeMilis) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeLong(timeMilis);
mRemote.transact(Stub.TRANSACTION_setNextScanDue, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
}
/**
 * Codes are offsets from FIRST_CALL_TRANSACTION; Proxy and onTransact must agree on them, so a new
 * method needs a new unused offset.
 */
static final int TRANSACTION_doNothing = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_setNextScanDue = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
}
public void doNothing() throws android.os.RemoteException;
public void setNextScanDue(long timeMilis) throws android.os.RemoteException;
}
