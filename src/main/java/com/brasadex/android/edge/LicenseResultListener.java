/*
 * Defines a one-method Binder interface that receives a result code and two strings, plus the Stub
 * and proxy that carry the call across processes. A receiver extends Stub and implements
 * onLicenseResult; a sender wraps the IBinder it holds with asInterface and calls the same method.
 * The proxy writes the descriptor, the int and the two strings into a parcel, and onTransact reads
 * them back in that same order, so both sides must change together.
 */
package com.brasadex.android.edge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LicenseResultListener extends IInterface {

  abstract class Stub extends Binder implements LicenseResultListener {

    private static final String DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";

    static final int TRANSACTION_verifyLicense = IBinder.FIRST_CALL_TRANSACTION;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static LicenseResultListener asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      // In the receiver's own process the Stub itself comes back and calls skip parceling;
      // otherwise a proxy wraps the binder.
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && (localInterface instanceof LicenseResultListener)) {
        return (LicenseResultListener) localInterface;
      }
      return new RemoteProxy(binder);
    }

    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_verifyLicense:
          // Throws SecurityException if the caller's interface token differs from DESCRIPTOR.
          data.enforceInterface(DESCRIPTOR);
          onLicenseResult(data.readInt(), data.readString(), data.readString());
          return true;
      }

      return super.onTransact(code, data, reply, flags);
    }

    private static class RemoteProxy implements LicenseResultListener {

      private IBinder remote;

      RemoteProxy(IBinder binder) {
        remote = binder;
      }

      public IBinder asBinder() {
        return remote;
      }

      public void onLicenseResult(int code, String data, String extra) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          parcel.writeInt(code);
          parcel.writeString(data);
          parcel.writeString(extra);
          // FLAG_ONEWAY with no reply parcel means transact returns without waiting for the
          // receiver to run onLicenseResult.
          remote.transact(TRANSACTION_verifyLicense, parcel, null, FLAG_ONEWAY);
        } finally {
          parcel.recycle();
        }

      }
    }

  }

  void onLicenseResult(int code, String data, String extra) throws RemoteException;
}
