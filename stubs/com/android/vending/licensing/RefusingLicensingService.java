// Stand-in for Google Play's licensing service, a host these machines lack. It always refuses:
// every checkLicense is answered NOT_LICENSED (0x1) through the given listener. Tests and the start
// command route the licensing intent to it under Robolectric.
package com.android.vending.licensing;

import android.os.RemoteException;

import com.brasadex.android.edge.LicenseResultListener;
import com.brasadex.android.edge.LicensingService;

public class RefusingLicensingService extends LicensingService.Stub {
    private static final int NOT_LICENSED = 0x1;

    @Override
    public void checkLicense(long nonce, String packageName, LicenseResultListener listener)
            throws RemoteException {
        listener.onLicenseResult(NOT_LICENSED, null, null);
    }
}
