/*
 * Declares the licensing service's Binder interface with a receiving Stub and a sending proxy.
 * asInterface turns an IBinder into a LicensingService, while the proxy's checkLicense packs the
 * nonce, package name and listener binder into a one-way transaction. Stub.onTransact unpacks them
 * in the same order and calls the implementation's checkLicense, and any answer returns only
 * through the listener.
 */
package com.brasadex.android.edge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the licensing service, written out by hand like LicenseResultListener. The
 * descriptor must match the other side exactly, or enforceInterface rejects the call.
 */
public interface LicensingService extends IInterface {

  abstract class Stub extends Binder implements LicensingService {

    private static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

    /**
     * Proxy and stub share this code, so onTransact can recognise the proxy's call.
     */
    static final int TRANSACTION_checkLicense = IBinder.FIRST_CALL_TRANSACTION;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static LicensingService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      // This is non-null only for an in-process binder attached under this descriptor, such as a
      // Stub built here; calls to it then skip parcelling.
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && (localInterface instanceof LicensingService)) {
        return (LicensingService) localInterface;
      }
      return new RemoteProxy(binder);
    }

    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // Lets the other side ask which descriptor this binder serves.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_checkLicense:
          // The reads must match the proxy's write order: long, string, binder.
          data.enforceInterface(DESCRIPTOR);
          checkLicense(data.readLong(), data.readString(),
                  LicenseResultListener.Stub.asInterface(data.readStrongBinder()));
          return true;
      }

      // Any other code falls to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class RemoteProxy implements LicensingService {

      private IBinder remote;

      RemoteProxy(IBinder binder) {
        remote = binder;
      }

      public IBinder asBinder() {
        return remote;
      }

      public void checkLicense(long nonce, String packageName, LicenseResultListener listener) throws RemoteException {
        // The finally block recycles the parcel even when transact throws.
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          parcel.writeLong(nonce);
          parcel.writeString(packageName);
          // A null listener is sent as a null binder.
          parcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
          // One-way: the answer comes back through the listener.
          remote.transact(TRANSACTION_checkLicense, parcel, null, FLAG_ONEWAY);
        } finally {
          parcel.recycle();
        }
      }
    }

  }

  void checkLicense(long nonce, String packageName, LicenseResultListener listener) throws RemoteException;
}
