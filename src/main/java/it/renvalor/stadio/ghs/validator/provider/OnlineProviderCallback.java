/*
 * Events and requests a connected provider sends to the app, each tagged with the provider and its
 * channel, Provider.PRIMARY_CHANNEL or BACKUP_CHANNEL. They sit on top of the device readings in
 * ProviderCallback.
 */
package it.renvalor.stadio.ghs.validator.provider;

import java.io.File;

public interface OnlineProviderCallback
    extends ProviderCallback {

    /**
     * Message types for onMessageReceived; IvreaSistemiEmulator tags validation reply text with
     * MSG_TYPE_VALIDATION_RESPONSE.
     */
    int MSG_TYPE_DEFAULT = 0;
    int MSG_TYPE_VALIDATION_RESPONSE = 1;

    /**
     * In IvreaSistemiEmulator, info is the remote address on connect and null on disconnect.
     */
    void onConnectionChanged(
        Provider provider,
        int channel,
        boolean connected,
        String info
    );

    void onDeviceNameChanged(
        Provider provider,
        int channel,
        String deviceName
    );

    void onMessageReceived(
        Provider provider,
        int channel,
        boolean all,
        int type,
        String... messages
    );

    void onLanguageChanged(
        Provider provider,
        int channel,
        String language
    );

    void onTimeChanged(
        Provider provider,
        int channel,
        long time
    );

    String needFile(Provider provider, int channel);

    boolean needWhiteList(Provider provider, int channel);

    void onFileReceived(
        Provider provider,
        int channel,
        File file
    );

    void onSetupChanged(
        Provider provider,
        int channel,
        boolean manualMode,
        boolean passageEnabled,
        boolean queryEnabled,
        boolean changeDirection,
        int direction,
        boolean lightReading,
        int validColor,
        boolean timeZone,
        Long discardTimeout,
        Integer minLength
    );
}
