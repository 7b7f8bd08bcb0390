/*
 * Couples a primary and an optional backup PdaEmulator through one internal callback, which tracks
 * the active channel and filters their events for the outer callback. Each connection change
 * re-reads both channels: the primary wins whenever it is connected, otherwise a connected backup
 * does, and the outer callback hears only about the chosen channel. Most channel events pass only
 * from the active channel, while device readings and received files pass from either.
 */
package it.renvalor.stadio.ghs.validator.provider;

import android.content.Context;

import it.renvalor.stadio.ghs.AppVersion;
import it.renvalor.stadio.ghs.data.WhiteList;

import java.io.File;
import java.nio.charset.Charset;

public class DoubleChannelPdaEmulatorHelper
{
	private static final int CHANNEL_UNKNOWN = -1;

	/**
	 * Stays CHANNEL_UNKNOWN until the first onConnectionChanged; events filtered by channel pass
	 * only when their channel number equals this value.
	 */
	private int mActiveChannel = CHANNEL_UNKNOWN;

	private final OnlineProviderCallback mCallback;

	private PdaEmulator mBackupChannel;

	private PdaEmulator mPrimaryChannel;


	public DoubleChannelPdaEmulatorHelper(OnlineProviderCallback callback)
	{
		mCallback = callback;
	}

	/**
	 * The primary must exist before any channel reports a connection change, because
	 * onConnectionChanged uses mPrimaryChannel without a null check, unlike the backup. Both
	 * emulators report to mInternalCallback, which is initialised with the instance before the
	 * constructor body, so it is already set here.
	 */
	public PdaEmulator createPrimaryChannel(
		Context context,
		String connectionKey,
		int validationTimeout,
		WhiteList whiteList,
		Charset encoding,
		SocketFactory factory)
	{
		// canale 1: primario
		setPrimaryChannel(
			new PdaEmulator(context, connectionKey, Provider.PRIMARY_CHANNEL, validationTimeout, encoding, whiteList, factory, mInternalCallback));
		return mPrimaryChannel;
	}

	public PdaEmulator createBackupChannel(
		Context context,
		String connectionKey,
		int validationTimeout,
		WhiteList whiteList,
		Charset encoding,
		SocketFactory factory)
	{
		// canale 0: backup
		setBackupChannel(
			new PdaEmulator(context, connectionKey, Provider.BACKUP_CHANNEL, validationTimeout, encoding, whiteList, factory, mInternalCallback));
		return mBackupChannel;
	}

	protected OnlineProviderCallback getInternalCallback()
	{
		return mInternalCallback;
	}

	protected void setPrimaryChannel(PdaEmulator primaryChannel)
	{
		mPrimaryChannel = primaryChannel;
	}

	public PdaEmulator getPrimaryChannel()
	{
		return mPrimaryChannel;
	}

	protected void setBackupChannel(PdaEmulator backupChannel)
	{
		mBackupChannel = backupChannel;
	}

	public PdaEmulator getBackupChannel()
	{
		return mBackupChannel;
	}

	public int getActiveChannel()
	{
		return mActiveChannel;
	}

	private final OnlineProviderCallback mInternalCallback = new OnlineProviderCallback()
	{
		@Override
		public boolean needWhiteList(Provider provider, int channel)
		{
			// The inactive channel always gets false here and null from needFile, so only the
			// active channel can take the outer callback's answer.
			return channel == mActiveChannel && mCallback.needWhiteList(provider, channel);
		}

		@Override
		public String needFile(Provider provider, int channel)
		{
			if (channel == mActiveChannel)
				return mCallback.needFile(provider, channel);

			return null;
		}

		// Readings are forwarded for either channel, without checking mActiveChannel.
		@Override
		public boolean readBatteryIsCharging(Provider provider)
		{
			return mCallback.readBatteryIsCharging(provider);
		}

		@Override
		public float readBatteryLevel(Provider provider)
		{
			return mCallback.readBatteryLevel(provider);
		}

		@Override
		public float readConnectivityLevel(Provider provider)
		{
			return mCallback.readConnectivityLevel(provider);
		}

		@Override
		public AppVersion readVersion(Provider provider)
		{
			return mCallback.readVersion(provider);
		}

		@Override
		public int readPassageDirection(Provider provider)
		{
			return mCallback.readPassageDirection(provider);
		}

		// Synchronized so that reports from the two channels decide the active channel one at a
		// time. The arguments are not used, because the state is re-read from both channels.
		// Example: if the primary drops while the backup is connected, the backup becomes active
		// and the outer callback receives the backup, connected true and its remote address, even
		// when the primary made the report.
		@Override
		public synchronized void onConnectionChanged( Provider provider, int channel, boolean connected, String info)
		{
			// viene lanciato ad ogni cambio di connessione di un canale
			// primario connesso -> attiva il primario
			// altrimenti backup connesso -> attiva backup
			// nessuno connesso -> attiva il primario (non connesso)

			if (mPrimaryChannel.isConnected())
			{
				mActiveChannel = Provider.PRIMARY_CHANNEL;

				mPrimaryChannel.setChannelActive(true);
				if (mBackupChannel != null) mBackupChannel.setChannelActive(false);

				mCallback.onConnectionChanged(mPrimaryChannel, Provider.PRIMARY_CHANNEL, true, mPrimaryChannel.getRemoteAddress());
			} else if (mBackupChannel != null && mBackupChannel.isConnected())
			{
				mActiveChannel = Provider.BACKUP_CHANNEL;

				mPrimaryChannel.setChannelActive(false);
				mBackupChannel.setChannelActive(true);

				mCallback.onConnectionChanged(mBackupChannel, Provider.BACKUP_CHANNEL, true, mBackupChannel.getRemoteAddress());
			} else
			{
				// With neither connected the primary stays active, reported with connected
				// false.
				mActiveChannel = Provider.PRIMARY_CHANNEL;

				mPrimaryChannel.setChannelActive(true);
				if (mBackupChannel != null) mBackupChannel.setChannelActive(false);

				mCallback.onConnectionChanged(mPrimaryChannel, Provider.PRIMARY_CHANNEL, false, mPrimaryChannel.getRemoteAddress());
			}
		}


		@Override
		public void onDeviceNameChanged(Provider provider, int channel, String name)
		{
			if (channel == mActiveChannel)
				mCallback.onDeviceNameChanged(provider, channel, name);
		}

		// Files are forwarded from either channel, unlike the other channel events.
		@Override
		public void onFileReceived(Provider provider, int channel, File file)
		{
			mCallback.onFileReceived(provider, channel, file);
		}

		@Override
		public void onLanguageChanged(Provider provider, int channel, String language)
		{
			if (channel == mActiveChannel)
				mCallback.onLanguageChanged(provider, channel, language);
		}

		@Override
		public void onMessageReceived(Provider provider, int channel, boolean all, int type, String[] messages)
		{
			if (channel == mActiveChannel)
				mCallback.onMessageReceived(provider, channel, all, type, messages);
		}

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
			Integer minLength)
		{
			if (channel == mActiveChannel)
				mCallback.onSetupChanged(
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
					minLength);
		}

		@Override
		public void onDataReceived(Provider provider, int channel, int reason, int percent, int idx,
										   int length)
		{
			if (channel == mActiveChannel)
				mCallback.onDataReceived(provider, channel, reason, percent, idx, length);
		}

		@Override
		public void onTimeChanged(Provider provider, int channel, long timeMillis)
		{
			if (channel == mActiveChannel)
				mCallback.onTimeChanged(provider, channel, timeMillis);
		}
	};
}
