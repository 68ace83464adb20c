package com.brasadex.android.edge;

/**
 * Told by LicenseChecker how a licence check went.
 */
public interface LicenseListener {
    void onStart(int requestId);

    // 561: not licensed; 291: the server could not be asked, a retry is advised
    void onLicenseResult(int responseCode);

    void onFailure(int responseCode);
}
