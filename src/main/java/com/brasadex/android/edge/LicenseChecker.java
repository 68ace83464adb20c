/*
 * Decodes a public key once. Then, for each checkAccess call, it numbers the request, lets
 * LicenseClient fetch an answer and moves back to the main looper before judging it. Licensed
 * codes pass only if the signature, the nonce and the package name all verify. Server and
 * connection trouble becomes RESULT_RETRY, setup errors go to onFailure with the raw code, and
 * every other code becomes RESULT_NOT_LICENSED. The request counter and the key are the only state
 * kept between calls.
 */
package com.brasadex.android.edge;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks this package's licence with the licensing server and tells a LicenseListener the outcome
 * on the main thread. A granted licence calls nothing further.
 */
class LicenseChecker {
    private static final String TAG = LicenseChecker.class.getSimpleName();

    static final int LICENSED = 0x0;
    static final int NOT_LICENSED = 0x1;
    static final int LICENSED_OLD_KEY = 0x2;
    static final int ERROR_NOT_MARKET_MANAGED = 0x3;
    static final int ERROR_SERVER_FAILURE = 0x4;
    static final int ERROR_OVER_QUOTA = 0x5;
    static final int ERROR_CONTACTING_SERVER = 0x101;
    static final int ERROR_INVALID_PACKAGE_NAME = 0x102;
    static final int ERROR_NON_MATCHING_UID = 0x103;

    // what the listener is told: not licensed, or ask again
    static final int RESULT_NOT_LICENSED = 561;
    static final int RESULT_RETRY = 291;

    private final LicenseClient client;
    private final Handler handler;
    // null when the key does not decode; then no answer verifies
    private PublicKey publicKey;
    /**
     * Incremented before each request, so the first onStart receives 1 and later ones count up
     * from there.
     */
    private int requestCount = 0;

    LicenseChecker(Context context, LicenseClient client, String base64PublicKey) {
        this.client = client;
        // Bound to the main looper, so listener callbacks run on the UI thread whichever thread
        // delivers the answer.
        handler = new Handler(context.getMainLooper());
        try {
            // Reads the base64 text as an X.509-encoded RSA key. Any failure is logged and leaves
            // publicKey null instead of throwing from the constructor.
            publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (Exception e) {
            Log.v(TAG, "Public key does not decode: " + e);
        }
    }

    void checkAccess(final LicenseListener listener) {
        listener.onStart(++requestCount);
        client.checkLicense(new LicenseClient.Callback() {
            @Override
            public void onResponse(final long nonce, final int responseCode, final String signedData,
                                   final String signature) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(listener, nonce, responseCode, signedData, signature);
                    }
                });
            }
        });
    }

    private void handleResponse(LicenseListener listener, long nonce, int responseCode,
                                String signedData, String signature) {
        switch (responseCode) {
            case LICENSED:
            case LICENSED_OLD_KEY:
                // A licensed code on its own is not believed. Without a verified signature it is
                // reported as not licensed, and when it verifies the listener hears nothing more.
                if (!verifies(nonce, signedData, signature)) {
                    listener.onLicenseResult(RESULT_NOT_LICENSED);
                }
                break;
            case ERROR_SERVER_FAILURE:
            case ERROR_OVER_QUOTA:
            case ERROR_CONTACTING_SERVER:
                // Three transient codes share the retry answer, including the one LicenseClient
                // sends itself when binding or calling the service fails.
                listener.onLicenseResult(RESULT_RETRY);
                break;
            case ERROR_NOT_MARKET_MANAGED:
            case ERROR_INVALID_PACKAGE_NAME:
            case ERROR_NON_MATCHING_UID:
                listener.onFailure(responseCode);
                break;
            // Any code not listed above is treated as not licensed.
            default:
                listener.onLicenseResult(RESULT_NOT_LICENSED);
        }
    }

    /**
     * The signed data reads "responseCode|nonce|packageName|versionCode|userId|timestamp".
     */
    private boolean verifies(long nonce, String signedData, String signature) {
        // A missing key, data or signature fails at once, before any cryptography is attempted.
        if (publicKey == null || signedData == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the exact UTF-8 bytes of the signed data string, so the string
            // must reach this point unchanged.
            verifier.update(signedData.getBytes("UTF-8"));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return false;
            }
        } catch (Exception e) {
            Log.v(TAG, "Signature does not verify: " + e);
            return false;
        }
        // The pipe is escaped because split takes a regex. For example, "0|42|com.example|..."
        // passes only for nonce 42 and package com.example; fewer than three fields fail.
        String[] fields = signedData.split("\\|");
        return fields.length > 2 && fields[1].equals(String.valueOf(nonce))
                && fields[2].equals(client.config.packageName);
    }
}
