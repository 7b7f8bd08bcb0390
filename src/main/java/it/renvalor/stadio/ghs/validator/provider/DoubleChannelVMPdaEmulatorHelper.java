/*
 * Builds the two VMPDAEmulator channels, primary and backup, for the double-channel helper and
 * makes them report through the base helper's callback. The constructor hands the caller's
 * callback to the superclass. It then wraps the superclass's internal callback in a
 * VMProviderCallback whose every method forwards unchanged to it. Both create methods build an
 * emulator with that wrapper and their own channel constant, register it through the superclass
 * setter and return it. Events from either channel therefore take the same path as in the base
 * helper.
 */
package it.renvalor.stadio.ghs.validator.provider;

import android.content.Context;

import it.renvalor.stadio.ghs.AppVersion;
import it.renvalor.stadio.ghs.data.WhiteList;

import java.io.File;
import java.nio.charset.Charset;

public class DoubleChannelVMPdaEmulatorHelper
    extends DoubleChannelPdaEmulatorHelper {

    /**
     * Set once in the constructor and shared by both channels. It keeps no state of its own beyond
     * the captured superclass callback.
     */
    private VMProviderCallback mInternalCallback;

    public DoubleChannelVMPdaEmulatorHelper(VMProviderCallback callback) {
        super(callback);

        // Read only after super(callback) has run, since the superclass supplies this callback. It
        // is held in a final local so the anonymous class below can capture it.
        final OnlineProviderCallback superCallback = getInternalCallback();
        // Adapts to the VMProviderCallback type that VMPDAEmulator takes. Each override passes its
        // arguments straight through and returns the forwarded result, adding no filtering or
        // channel logic of its own.
        mInternalCallback = new VMProviderCallback() {
            @Override
            public AppVersion readVersion(Provider provider) {
                return superCallback.readVersion(provider);
            }

            @Override
            public float readBatteryLevel(Provider provider) {
                return superCallback.readBatteryLevel(provider);
            }

            @Override
            public float readConnectivityLevel(Provider provider) {
                return superCallback.readConnectivityLevel(provider);
            }

            @Override
            public boolean readBatteryIsCharging(Provider provider) {
                return superCallback.readBatteryIsCharging(provider);
            }

            @Override
            public int readPassageDirection(Provider provider) {
                return superCallback.readPassageDirection(provider);
            }

            // Progress events forward reason, percent, idx and length untouched, so any meaning
            // given to them is decided by the superclass callback.
            @Override
            public void onDataReceived(
                Provider provider,
                int channel,
                int reason,
                int percent,
                int idx,
                int length
            ) {
                superCallback.onDataReceived(
                    provider,
                    channel,
                    reason,
                    percent,
                    idx,
                    length
                );
            }

            @Override
            public void onConnectionChanged(
                Provider provider,
                int channel,
                boolean connected,
                String address
            ) {
                superCallback.onConnectionChanged(
                    provider,
                    channel,
                    connected,
                    address
                );
            }

            @Override
            public void onDeviceNameChanged(
                Provider provider,
                int channel,
                String deviceName
            ) {
                superCallback.onDeviceNameChanged(
                    provider,
                    channel,
                    deviceName
                );
            }

            @Override
            public void onMessageReceived(
                Provider provider,
                int channel,
                boolean all,
                int type,
                String... messages
            ) {
                superCallback.onMessageReceived(
                    provider,
                    channel,
                    all,
                    type,
                    messages
                );
            }

            @Override
            public void onLanguageChanged(
                Provider provider,
                int channel,
                String language
            ) {
                superCallback.onLanguageChanged(
                    provider,
                    channel,
                    language
                );
            }

            @Override
            public void onTimeChanged(
                Provider provider,
                int channel,
                long time
            ) {
                superCallback.onTimeChanged(
                    provider,
                    channel,
                    time
                );
            }

            @Override
            public String needFile(Provider provider, int channel) {
                return superCallback.needFile(
                    provider,
                    channel
                );
            }

            @Override
            public boolean needWhiteList(Provider provider, int channel) {
                return superCallback.needWhiteList(
                    provider,
                    channel
                );
            }

            @Override
            public void onFileReceived(
                Provider provider,
                int channel,
                File file
            ) {
                superCallback.onFileReceived(
                    provider,
                    channel,
                    file
                );
            }

            // The twelve setup values are forwarded in the order they arrive. discardTimeout and
            // minLength are boxed, so a null passes through as is.
            @Override
            public void onSetupChanged(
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
            ) {
                superCallback.onSetupChanged(
                    provider,
                    channel,
                    manualMode,
                    passageEnabled,
                    queryEnabled,
                    changeDirection,
                    direction,
                    lightReading,
                    validColor,
                    timeZone,
                    discardTimeout,
                    minLength
                );
            }
        };
    }

    /**
     * Creates the primary emulator, tagged Provider.PRIMARY_CHANNEL (1), and stores it with
     * setPrimaryChannel before returning it.
     */
    @Override
    public VMPDAEmulator createPrimaryChannel(
        Context context,
        String connectionKey,
        int validationTimeout,
        WhiteList whiteList,
        Charset charset,
        SocketFactory socketFactory
    ) {
        // The VMPDAEmulator constructor takes charset before whiteList, the reverse of this
        // method's parameters, so keep that order when editing the call.
        setPrimaryChannel(new VMPDAEmulator(
            context,
            connectionKey,
            Provider.PRIMARY_CHANNEL,
            validationTimeout,
            charset,
            whiteList,
            socketFactory,
            mInternalCallback
        ));
        // The value just stored is read back through the getter and cast to the emulator type this
        // override declares.
        return (VMPDAEmulator) getPrimaryChannel();
    }

    /**
     * Works like the primary case, but tagged Provider.BACKUP_CHANNEL (0) and stored with
     * setBackupChannel. Both channels get the same callback wrapper instance.
     */
    @Override
    public VMPDAEmulator createBackupChannel(
        Context context,
        String connectionKey,
        int validationTimeout,
        WhiteList whiteList,
        Charset charset,
        SocketFactory socketFactory
    ) {
        setBackupChannel(new VMPDAEmulator(
            context,
            connectionKey,
            Provider.BACKUP_CHANNEL,
            validationTimeout,
            charset,
            whiteList,
            socketFactory,
            mInternalCallback
        ));
        return (VMPDAEmulator) getBackupChannel();
    }
}
