/*
 * Readings a provider asks the app for, such as version, battery and connectivity, plus transfer
 * progress through onDataReceived. The message and reason codes are shared constants.
 */
package it.renvalor.stadio.ghs.validator.provider;

import it.renvalor.stadio.ghs.AppVersion;

public interface ProviderCallback {
    int MSG_PACKET_RECEIVED = 3;
    int MSG_AUTO_REQUEST_UPDATE = 4;
    int MSG_DOWNLOAD_START = 7;
    int MSG_DOWNLOAD_END = 8;
    int MSG_WHITELIST_UPDATED = 9;
    int MSG_WHITELIST_CLEARED = 10;
    int MSG_DOWNLOAD_CANCELED = 11;
    int MSG_PASS_REQUIRED = 12;

    int REASON_DOWNLOAD_DATA = 1;
    int REASON_UPLOAD_DATA = 2;

    /**
     * IvreaSistemiEmulator answers the client's 'V' poll with this version.
     */
    AppVersion readVersion(Provider provider);

    float readBatteryLevel(Provider provider);

    float readConnectivityLevel(Provider provider);

    boolean readBatteryIsCharging(Provider provider);

    int readPassageDirection(Provider provider);

    void onDataReceived(
        Provider provider,
        int channel,
        int reason,
        int percent,
        int idx,
        int length
    );
}
