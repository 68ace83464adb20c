package com.brasadex.android.edge;

/**
 * What a licence request is made with.
 */
class LicenseConfig {
    final byte[] salt;
    final String packageName;
    final String deviceId;

    LicenseConfig(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
