/*
 * Draws a new random nonce for each request, binds to the licensing service and sends a one-way
 * check whose answer arrives through a listener stub. The connection unbinds itself on the answer
 * or on a RemoteException. On those outcomes and on a failed bind, the callback gets the same
 * nonce the request carried, which LicenseChecker then compares with the signed data.
 */
package com.brasadex.android.edge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.security.SecureRandom;

/**
 * Asks Google Play's licensing service about this package, one request a bind.
 */
class LicenseClient {
    /**
     * Gets the server's answer to one request, with the nonce that the request carried.
     */
    interface Callback {
        void onResponse(long nonce, int responseCode, String signedData, String signature);
    }

    private final Context context;
    final LicenseConfig config;
    private final SecureRandom random = new SecureRandom();

    LicenseClient(Context context, LicenseConfig config) {
        this.context = context;
        this.config = config;
    }

    void checkLicense(final Callback callback) {
        // SecureRandom keeps the nonce unpredictable, so an answer carrying another request's
        // nonce fails the comparison later.
        final long nonce = random.nextLong();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Captures the connection itself, because inside the listener stub below, this
                // refers to the stub.
                final ServiceConnection bound = this;
                try {
                    LicensingService.Stub.asInterface(binder).checkLicense(nonce, config.packageName,
                            new LicenseResultListener.Stub() {
                                @Override
                                public void onLicenseResult(int code, String data, String signature) {
                                    // Unbinds before passing the answer on, so each bind serves
                                    // exactly one request.
                                    context.unbindService(bound);
                                    callback.onResponse(nonce, code, data, signature);
                                }
                            });
                } catch (RemoteException e) {
                    // The call did not go through, so no answer will come: the connection is
                    // dropped and the failure is reported with the same nonce.
                    context.unbindService(this);
                    callback.onResponse(nonce, LicenseChecker.ERROR_CONTACTING_SERVER, null, null);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // The intent names its package explicitly, because binding to a service needs an explicit
        // intent on newer platform versions.
        Intent intent = new Intent("com.android.vending.licensing.ILicensingService")
                .setPackage("com.android.vending");
        // Without the service there is no answer to wait for: the server could not be reached.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            callback.onResponse(nonce, LicenseChecker.ERROR_CONTACTING_SERVER, null, null);
        }
    }
}
