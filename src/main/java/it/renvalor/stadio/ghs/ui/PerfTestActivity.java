/*
 * Test screen that wires a ticket reader, a white list and a validator with one PdaEmulator
 * provider, and logs their callbacks as lines in a list. Events from any callback go through
 * mObserver, which moves them to the main thread before appending them to the adapter. The
 * validator is built only once the white list reports it is created, and provider queries get
 * fixed answers except the passage direction last sent through onSetupChanged. dismiss releases
 * the subject, validator, white list and clock, and any preference change offers an app restart.
 */
package it.renvalor.stadio.ghs.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.renvalor.stadio.ghs.AppVersion;
import it.renvalor.stadio.ghs.BuildConfig;
import it.renvalor.stadio.ghs.Clock;
import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.barcodeReader.TicketReader;
import it.renvalor.stadio.ghs.barcodeReader.TicketReaderReceiverActivity;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCardDecoder;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.WhiteList;
import it.renvalor.stadio.ghs.validator.TicketValidator;
import it.renvalor.stadio.ghs.validator.ValidatorResponse;
import it.renvalor.stadio.ghs.validator.provider.OnlineProviderCallback;
import it.renvalor.stadio.ghs.validator.provider.PdaEmulator;
import it.renvalor.stadio.ghs.validator.provider.Provider;
import it.renvalor.stadio.ghs.validator.provider.ServerSocketFactory;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class PerfTestActivity extends TicketReaderReceiverActivity implements
                                                            TicketValidator.Callback,
                                                            OnlineProviderCallback,
                                                            Clock.Callback, SharedPreferences.OnSharedPreferenceChangeListener, TicketReader.Callback
{
	/**
	 * Log channel for the debug list; null before onReady and after dismiss.
	 */
	private PublishSubject<String> mObserver;
	private TicketValidator mValidator;
	private WhiteList mWhiteList;
	private Clock mClock;
	/**
	 * Last direction from onSetupChanged; 0 until the first setup arrives.
	 */
	private int mPassageDirection;
	private SharedPreferences mSharedPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		GuardianApplication app = (GuardianApplication)getApplication();
		app.registerHome(this);
		// Set before the licence gate: dismiss unregisters from it even when the gate closes the screen.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onReady()
	{
		super.onReady();
		GuardianApplication app = (GuardianApplication)getApplication();
		setContentView(R.layout.activity_perf_test);
		
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		
		// Period of 60000 ms; onClockTick is empty, and the clock is released in dismiss.
		mClock = new Clock(60000, this);
		mClock.resume();
		
		GInfoToolbar toolbar = (GInfoToolbar) findViewById(R.id.toolbar);
		// Only the settings item is handled; other items are ignored.
		toolbar.setOnItemSelectedListener((item) -> {
			// 16: voce impostazioni
			if (item == GInfoToolbar.ITEM_SETTINGS)
			{
				startActivity(new Intent(this, SettingsActivity.class));
			}
		});
		
		_Adapter adapter = new _Adapter(this);
		RecyclerView lstDebug = (RecyclerView) findViewById(R.id.lstDebug);
		lstDebug.setLayoutManager(new LinearLayoutManager(this));
		lstDebug.setAdapter(adapter);
		
		mObserver = PublishSubject.create();
		
		// Messages may be pushed from any thread; they hop to an io thread, wait in a buffer of up
		// to 1000 entries, and reach the adapter only on the main thread, as RecyclerView
		// requires. Overflowing the buffer ends the stream with an error.
		mObserver.asObservable()
		         .observeOn(Schedulers.io())
		         .onBackpressureBuffer(1000)
		         .observeOn(AndroidSchedulers.mainThread())
		         .subscribe((message) -> {
			         adapter.mList.add(message);
			         // The new message is the last element, so its index is size - 1; the third
			         // message, for example, is inserted at position 2.
			         adapter.notifyItemInserted(adapter.mList.size() - 1);
		         });
		
		findViewById(R.id.btn_reload_ticket_reader).setOnClickListener((btn) -> {
			// setTicketReader dismisses the current reader before taking the new one.
			setTicketReader(createTicketReader());
		});
		findViewById(R.id.btn_reload_app).setOnClickListener((btn) -> {
			// Same restart call as the preference dialog: a 1000 ms delay with the restart action.
			app.restartApp(1000, "it.renvalor.stadio.ghs.ACTION_RESTART");
		});
		// Logged before the white list is built, so it is always the first line.
		mObserver.onNext("start");
		WhiteList.Builder whiteListBuilder = new WhiteList.Builder();
		// The validator needs the finished white list, so it is created inside this callback
		// rather than right after the builder call.
		mWhiteList = whiteListBuilder.create(this, new WhiteList.WhiteListCallback()
		{
			@Override
			public void onWhiteListWritingData(WhiteList whiteList, int action, boolean bulk)
			{
			}
			
			@Override
			public void onWhiteListCreated(WhiteList whiteList)
			{
				TicketValidator.Builder validatorBuilder = new TicketValidator.Builder();
				// Each value falls back to its default when the preference is unset: port 3000, a
				// 10000 ms validation timeout and UTF8 as the charset.
				String serialNumber = mSharedPreferences.getString("pref_ca_connection_key", "01234567890");
				int validationTimeout = mSharedPreferences.getInt("pref_ca_validation_timeout", 10000);
				// Charset.forName throws if the stored charset name is unknown or malformed.
				Charset connectionCharset = Charset.forName(mSharedPreferences.getString("pref_connection_charset", "UTF8"));
				int caPort = mSharedPreferences.getInt("pref_ca_port", 3000);
				
				ServerSocketFactory serverSocketFactory = new ServerSocketFactory(caPort);
				// The activity serves as both the provider callback and the validator callback;
				// setEmitCallbackOnMainThread(true) asks for validator callbacks on the main
				// thread.
				mValidator = validatorBuilder.addProvider(new PdaEmulator(PerfTestActivity.this, serialNumber, 1, validationTimeout, connectionCharset, whiteList, serverSocketFactory, PerfTestActivity.this))
				                             .setEmitCallbackOnMainThread(true)
				                             .create(PerfTestActivity.this);
				// Called once the validator exists; dismiss later releases it.
				mValidator.resume();
			}
		});
		
		// Logged after the white list builder returns; whether the validator exists by then
		// depends on when onWhiteListCreated fires.
		mObserver.onNext("ready");
	}
	
	/**
	 * Reports the build version, version code, device model, manufacturer and current locale
	 * language to the provider.
	 */
	@Override
	public AppVersion readVersion(Provider provider)
	{
		AppVersion av = new AppVersion();
		av.version = BuildConfig.PDA_VERSION;
		av.versionCode = BuildConfig.VERSION_CODE;
		av.model = Build.MODEL;
		av.manufacturer = Build.MANUFACTURER;
		av.language = Utility.getCurrentLocale(this).getLanguage();
		return av;
	}
	
	@Override
	public int readPassageDirection(Provider provider)
	{
		return mPassageDirection;
	}
	
	/**
	 * Connectivity, battery level and charging state are fixed at 0, 0 and false.
	 */
	@Override
	public float readConnectivityLevel(Provider provider)
	{
		return 0;
	}
	
	@Override
	public float readBatteryLevel(Provider provider)
	{
		return 0;
	}
	
	@Override
	public boolean readBatteryIsCharging(Provider provider)
	{
		return false;
	}
	
	@Override
	public void onDataReceived(Provider provider, int passport, int count, int used, int checkins, int checkouts)
	{
		mObserver.onNext("data received");
	}
	
	/**
	 * No file and no white list are requested from the provider: null and false.
	 */
	@Override
	public String needFile(Provider provider, int passport)
	{
		return null;
	}
	
	@Override
	public boolean needWhiteList(Provider provider, int passport)
	{
		return false;
	}
	
	@Override
	public void onFileReceived(Provider provider, int passport, File file)
	{
	}
	
	@Override
	public void onTimeChanged(Provider provider, int passport, long timestamp)
	{
	}
	
	@Override
	public void onConnectionChanged(Provider provider, int passport, boolean isConnected, String connectedDevice)
	{
		if (isConnected)
		{
			mObserver.onNext(String.format("connected %s", connectedDevice));
		}
		else
		{
			mObserver.onNext("disconnected");
		}
	}
	
	@Override
	public void onDeviceNameChanged(Provider provider, int passport, String deviceName)
	{
		mObserver.onNext(String.format("set name: %s", deviceName));
	}
	
	@Override
	public void onMessageReceived(Provider provider, int passport, boolean hasNotch, int titleIcon, String... messages)
	{
		// Logs unless a notch message arrives with no text; for example, hasNotch true with an
		// empty array is dropped.
		if (!hasNotch || (messages != null && messages.length > 0))
		{
			// All messages are joined with newlines into a single list entry.
			mObserver.onNext(StringUtils.join("\n", true, messages));
		}
	}
	
	@Override
	public void onLanguageChanged(Provider provider, int passport, String language)
	{
		mObserver.onNext(String.format("set lang: %s", language));
	}
	
	/**
	 * Only the direction is kept; readPassageDirection returns it from then on.
	 */
	@Override
	public void onSetupChanged(Provider provider, int channel, boolean manualMode, boolean passageEnabled, boolean queryEnabled, boolean changeDirection, int direction, boolean lightReading, int validColor, boolean timeZone, Long discardTimeout, Integer minLength)
	{
		mPassageDirection = direction;
	}
	
	@Override
	public void onTicketReadFailure(final Ticket ticket, Throwable error)
	{
		mObserver.onNext("onTicketReadFailure");
	}
	
	@Override
	public void onTicketRead(final Ticket ticket)
	{
		mObserver.onNext("onTicketRead");
	}
	
	@Override
	public void onValidationAccepted(Ticket ticket)
	{
	}
	
	@Override
	public void onValidationSkipped(Ticket ticket)
	{
	}
	
	@Override
	public void onValidationResponse(final ValidatorResponse response)
	{
	}
	
	@Override
	public void onClockTick()
	{
	}
	
	/**
	 * Fires on every preference change while registered, opening a new dialog each time; values
	 * read in onWhiteListCreated take effect only after a restart.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		new AlertDialog.Builder(this)
				.setMessage(String.format("Pref \"%s\" changed. Restart app?", key))
				.setPositiveButton("Restart", (dialog, which) -> ((GuardianApplication)getApplication()).restartApp(1000, "it.renvalor.stadio.ghs.ACTION_RESTART"))
				.setNegativeButton("Cancel", null)
				.show();
	}
	
	@Override
	public void onTicketReaderTriggerChanged(boolean triggerMode, int index)
	{
		mObserver.onNext("onTicketReaderTriggerChanged");
	}
	
	/**
	 * Calls super first, then completes the subject so the list subscription ends, and releases
	 * the validator, white list and clock, nulling each so a second call skips them.
	 */
	@Override
	public void dismiss()
	{
		super.dismiss();
		
		if (mObserver != null)
		{
			mObserver.onCompleted();
			mObserver = null;
		}
		
		if (mValidator != null)
		{
			mValidator.dismiss();
			mValidator = null;
		}
		
		if (mWhiteList != null)
		{
			mWhiteList.dismiss();
			mWhiteList = null;
		}
		
		if (mClock != null)
		{
			mClock.dismiss();
			mClock = null;
		}
		
		// Pairs with the registration in onReady.
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Builds a reader with NFC and barcode input, taking barcode settings from the default
	 * preferences and reporting to this activity; the reload button hands a fresh one to
	 * setTicketReader.
	 */
	@Override
	protected TicketReader createTicketReader()
	{
		return new TicketReader.Builder()
				.withActivity(this)
				.useNfc()
				.setTicketReaderType("NONE")
				.enableBarcodes(PreferenceManager.getDefaultSharedPreferences(this))
				.setCallback(this)
				.create();
	}
	
	@Override
	protected void onTicketReaderCreated(TicketReader reader)
	{
		mObserver.onNext("onTicketReaderCreated");
	}
	
	@Override
	protected void onNfcCardDecoderCreated(NfcCardDecoder reader)
	{
		mObserver.onNext("onNfcCardDecoderCreated ");
	}
	
	@Override
	public void onNfcNotAvailable()
	{
		mObserver.onNext("onNfcNotAvailable");
	}
	
	@Override
	public void onNfcDisabled()
	{
		mObserver.onNext("onNfcDisabled");
	}
	
	@Override
	public void onTicketReaderNotAvailable()
	{
		mObserver.onNext("onTicketReaderNotAvailable");
	}
	
	/**
	 * Plain list of log strings; mList is appended to only by the main-thread subscriber in
	 * onReady.
	 */
	private static class _Adapter extends RecyclerView.Adapter<_ViewHolder>
	{
		private List<String> mList = new ArrayList<>();
		private LayoutInflater mLayoutInflater;
		
		public _Adapter(Context context)
		{
			mLayoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public _ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Uses the platform one-line layout, whose single TextView has the id text1.
			return new _ViewHolder(mLayoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		}
		
		@Override
		public void onBindViewHolder(_ViewHolder holder, int position)
		{
			holder.text1.setText(mList.get(position));
		}
		
		@Override
		public int getItemCount()
		{
			return mList.size();
		}
	}
	
	private static class _ViewHolder extends RecyclerView.ViewHolder
	{
		TextView text1;
		
		_ViewHolder(View container)
		{
			super(container);
			text1 = (TextView) container.findViewById(android.R.id.text1);
		}
	}
}
