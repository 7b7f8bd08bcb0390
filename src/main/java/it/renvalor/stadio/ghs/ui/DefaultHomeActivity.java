package it.renvalor.stadio.ghs.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.renvalor.stadio.ghs.AppVersion;
import it.renvalor.stadio.ghs.BuildConfig;
import it.renvalor.stadio.ghs.Clock;
import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.HardwareMonitor;
import it.renvalor.stadio.ghs.LanguageHelper;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.SettingsHelper;
import it.renvalor.stadio.ghs.StatCounters;
import it.renvalor.stadio.ghs.barcodeReader.TicketReader;
import it.renvalor.stadio.ghs.barcodeReader.TicketReaderReceiverActivity;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCardDecoder;
import it.renvalor.stadio.ghs.data.PDARecordFormatter;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.WhiteList;
import it.renvalor.stadio.ghs.license.LicenseManager;
import it.renvalor.stadio.ghs.validator.BarcodeYearTicketFixer;
import it.renvalor.stadio.ghs.validator.TicketValidator;
import it.renvalor.stadio.ghs.validator.ValidatorResponse;
import it.renvalor.stadio.ghs.validator.provider.CounterProvider;
import it.renvalor.stadio.ghs.validator.provider.DoubleChannelPdaEmulatorHelper;
import it.renvalor.stadio.ghs.validator.provider.FallbackTicketValidatorProvider;
import it.renvalor.stadio.ghs.validator.provider.HelloSocketFactory;
import it.renvalor.stadio.ghs.validator.provider.OnlineProviderCallback;
import it.renvalor.stadio.ghs.validator.provider.Provider;
import it.renvalor.stadio.ghs.validator.provider.ServerSocketFactory;
import it.renvalor.stadio.ghs.validator.provider.SocketFactory;
import it.renvalor.stadio.ghs.validator.provider.WhiteListTicketValidatorProvider;
import it.renvalor.stadio.guardianlib.AppClock;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;

/**
 * Main validation screen, started by the actions DEFAULT and COUNTER. Each read ticket goes to a
 * validator that asks the central server channels, then the white list, then the fallback. With
 * COUNTER the CounterProvider answers first and counts every passage.
 */
public class DefaultHomeActivity extends TicketReaderReceiverActivity implements
                                                               TicketReader.Callback,
                                                               TicketValidator.Callback,
                                                               OnlineProviderCallback,
                                                               Clock.Callback,
                                                               HardwareMonitor.Callback,
                                                               SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * The build holds no Scandit licence key; the camera stand-in takes any.
	 */
	private static final String SCANDIT_LICENSE_KEY = "YOUR_SCANDIT_LICENSE_KEY";
	/**
	 * Entry of the white list zip, as the central server and the backup file name it.
	 */
	private static final String WHITE_LIST_ZIP_ENTRY = "wlist.txt";
	
	WhiteList mWhiteList;
	private SharedPreferences mSharedPreferences;
	private TicketValidator mValidator;
	private StatCounters mStatCounters;
	private DialogHelper mDialogHelper;
	private Clock mClock;
	private HardwareMonitor mHardwareMonitor;
	private SoundPool mSoundPool;
	private int mSoundValid;
	private int mSoundNotValid;
	private Vibrator mVibrator;
	private Charset mCharset;
	private boolean mCounterMode;
	private int mCounterCount;
	private volatile boolean mWhiteListUpdateRequested;
	private volatile boolean mWhiteListReady;
	private boolean mWhiteListLoading;
	private volatile boolean mAppUpdateRequested;
	private volatile String mPendingMessage;
	private boolean mSettingsShown;
	private boolean mSettingsChanged;
	private long mLastBackPressed;
	private final DateFormat mClockFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	
	private GInfoToolbar mToolbar;
	private View mLayoutResult;
	private TextView mTextResult;
	private TextView mTextCode;
	private TextView mTextMessage;
	private TextView mTextCounter;
	private TextView mTextDeviceName;
	private Button mBtnValidationMode;
	private Button mBtnDirection;
	private View mLayoutManual;
	private EditText mEditManualCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Registered first, so an earlier home is closed and restartApp/exitApp reach this one.
		((GuardianApplication) getApplication()).registerHome(this);
		
		// The licence gate runs here: onReady is called only behind a valid licence.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onReady()
	{
		super.onReady();
		GuardianApplication app = (GuardianApplication) getApplication();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		LanguageHelper.changeLanguage(this);
		setContentView(R.layout.activity_default_home);
		
		mCounterMode = Constants.ACTION_COUNTER.equals(getIntent().getAction());
		mStatCounters = app.getStatCounters();
		mDialogHelper = new DialogHelper(this);
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mCharset = Charset.forName(mSharedPreferences.getString(Constants.PREF_CONNECTION_CHARSET, "UTF8"));
		// The gap from the central server's time is kept across restarts.
		AppClock.setGap(mSharedPreferences.getLong(Constants.PREF_SERVERTIME_GAP, 0));
		
		bindViews();
		loadSounds();
		
		// Ticks on each minute for the toolbar clock.
		mClock = new Clock(60000, this);
		mHardwareMonitor = new HardwareMonitor.Builder()
				.checkLocationPermission(this)
				.create(this, this);
		
		// The white list comes before the validator: its providers and the demo factories read it.
		mWhiteList = new WhiteList.Builder()
				.useCache(app.getWhiteListCache(), WhiteList.Builder.LOAD_FROM_DB_IFEMPTY)
				.create(this, new WhiteList.WhiteListCallback()
				{
					@Override
					public void onWhiteListCreated(WhiteList whiteList)
					{
						Utility.debug(DefaultHomeActivity.class, "white list ready: %s tickets", whiteList.getTotalTicketCount());
						// An empty cache is filled from the DB in a later batch; a full one is ready now.
						if (!whiteList.getWhiteListCache().isEmpty())
						{
							runOnUiThread(DefaultHomeActivity.this::onWhiteListReady);
						}
					}
					
					@Override
					public void onWhiteListWritingData(WhiteList whiteList, int action, boolean bulk)
					{
						// Only a bulk write (a large white list) lasts long enough to be shown.
						if (bulk && action == ACTION_WRITE_START)
						{
							mDialogHelper.showProgress(R.string.home_writing_white_list);
						}
						else if (bulk && action == ACTION_WRITE_END)
						{
							mDialogHelper.hide();
						}
						// The list is ready once the batch that loads the cache from the DB is written.
						if (action == ACTION_LOAD_CACHE)
						{
							mWhiteListLoading = true;
						}
						else if (action == ACTION_WRITE_END && mWhiteListLoading)
						{
							mWhiteListLoading = false;
							runOnUiThread(DefaultHomeActivity.this::onWhiteListReady);
						}
					}
				});
		
		mValidator = createValidator();
		mValidator.resume();
		
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		refreshSetup();
	}
	
	/**
	 * Demo factory for pref_demo_barcode_factory_mode: 1 random codes, 2 progressive codes, 3 the
	 * white list codes in order, 4 the white list codes at random. Mode 0 gives null, which keeps
	 * the reader's own factory.
	 */
	private TicketReader.TicketFactory createDemoTicketFactory(int factoryMode, final boolean onFailure)
	{
		switch (factoryMode)
		{
			case Constants.DEMO_BARCODE_FACTORY_MODE_RANDOM:
				/*
				 * Factory that ignores the read code and creates a random code. barcodeType, source and
				 * maker are passed through unchanged.
				 */
				return new TicketReader.TicketFactory()
				{
					final boolean triggerOnFailure = onFailure;
					final Random mRandom = new Random();
					
					@Override
					public Ticket produce(String code, String barcodeType, int source, int maker) {
						// Prefixing eight zeros ensures the string has at least eight characters before getLast
						// takes 8.
						return Ticket.create(StringUtils.getLast((new StringBuilder("00000000")).append(mRandom.nextInt()).toString(), 8), barcodeType, source, maker);
					}
					
					@Override
					public boolean canProduceTicketOnFailure() {
						return triggerOnFailure;
					}
				};
			case Constants.DEMO_BARCODE_FACTORY_MODE_PROGRESSIVE:
				/*
				 * Factory that ignores the read code and numbers the tickets 1, 2, 3 and so on, per instance.
				 */
				return new TicketReader.TicketFactory()
				{
					final boolean triggerOnFailure = onFailure;
					int prog = 0;
					
					@Override
					public Ticket produce(String code, String barcodeType, int source, int maker) {
						prog++;
						// Example: prog 42 gives "0000000042" before getLast takes 8 characters.
						return Ticket.create(StringUtils.getLast((new StringBuilder("00000000")).append(prog).toString(), 8), barcodeType, source, maker);
					}
					
					@Override
					public boolean canProduceTicketOnFailure() {
						return triggerOnFailure;
					}
				};
			case Constants.DEMO_BARCODE_FACTORY_MODE_WHITELIST:
				/*
				 * Factory that ignores the read code and cycles through the sorted white list codes, read once in
				 * the constructor.
				 */
				return new TicketReader.TicketFactory()
				{
					final DefaultHomeActivity activity = DefaultHomeActivity.this;
					final boolean triggerOnFailure = onFailure;
					final String codes[];
					int prog;
					
					{
						prog = 0;
						codes = Utility.sort(activity.mWhiteList.getWhiteListCache().getCodes());
					}
					
					@Override
					public Ticket produce(String code, String barcodeType, int source, int maker) {
						// Wraps to the first code. With 3 codes the order is 0, 1, 2, 0 and so on. An empty list
						// makes codes[0] throw ArrayIndexOutOfBoundsException.
						if(prog >= codes.length)
							prog = 0;
						return Ticket.create(codes[prog++], barcodeType, source, maker);
					}
					
					@Override
					public boolean canProduceTicketOnFailure() {
						return triggerOnFailure;
					}
				};
			case Constants.DEMO_BARCODE_FACTORY_MODE_WHITELIST_RANDOM:
				/*
				 * Factory that ignores the read code and picks a random white list code. The list is read once in
				 * the constructor.
				 */
				return new TicketReader.TicketFactory()
				{
					final DefaultHomeActivity activity = DefaultHomeActivity.this;
					final boolean triggerOnFailure = onFailure;
					final String codes[];
					final Random mRandom;
					
					{
						codes = Utility.sort(activity.mWhiteList.getWhiteListCache().getCodes());
						mRandom = new Random();
					}
					
					@Override
					public Ticket produce(String code, String barcodeType, int source, int maker) {
						// An empty codes array makes nextInt(0) throw IllegalArgumentException.
						return Ticket.create(codes[mRandom.nextInt(codes.length)], barcodeType, source, maker);
					}
					
					@Override
					public boolean canProduceTicketOnFailure() {
						return triggerOnFailure;
					}
				};
			default:
				return null;
		}
	}
	
	/**
	 * Providers in order: with COUNTER the counter, which answers every ticket; the central server
	 * channels (primary, and backup when enabled); the white list; the fallback. Behind the counter
	 * the channels still keep the link with the central server (time, setup, passage upload).
	 */
	private TicketValidator createValidator()
	{
		TicketValidator.Builder builder = new TicketValidator.Builder()
				.discardTicketLength(mSharedPreferences.getInt(Constants.PREF_SETUP_MIN_LENGTH, 0))
				.discardSameTicketTimeout(mSharedPreferences.getLong(Constants.PREF_SETUP_DISCARD_TIMEOUT, 0))
				.setEmitCallbackOnMainThread(true);
		if (mSharedPreferences.getBoolean(Constants.PREF_SETUP_BARCODE_YEAR, false))
		{
			builder.useTicketFixer(new BarcodeYearTicketFixer());
		}
		if (mCounterMode)
		{
			builder.addProvider(new CounterProvider(this, mWhiteList));
		}
		
		String connectionKey = mSharedPreferences.getString(Constants.PREF_CA_CONNECTION_KEY, "01234567890");
		int validationTimeout = mSharedPreferences.getInt(Constants.PREF_CA_VALIDATION_TIMEOUT, 10000);
		DoubleChannelPdaEmulatorHelper channels = new DoubleChannelPdaEmulatorHelper(this);
		// The helper hands its second and third arguments to PdaEmulator as the connection key and
		// the validation timeout.
		builder.addProvider(channels.createPrimaryChannel(this, connectionKey, validationTimeout, mWhiteList, mCharset, createSocketFactory(false)));
		if (mSharedPreferences.getBoolean(Constants.PREF_CA_CONNECTION_BACKUP_ENABLED, false))
		{
			builder.addProvider(channels.createBackupChannel(this, connectionKey, validationTimeout, mWhiteList, mCharset, createSocketFactory(true)));
		}
		
		return builder.addProvider(new WhiteListTicketValidatorProvider(this, mWhiteList))
		              .addProvider(new FallbackTicketValidatorProvider())
		              .create(this);
	}
	
	/**
	 * By default the central server connects to this device on the listening port (primary
	 * pref_ca_port, backup pref_ca_port_backup). In caller mode this device connects to the server
	 * and greets it with its device id.
	 */
	private SocketFactory createSocketFactory(boolean backup)
	{
		if (mSharedPreferences.getBoolean(Constants.PREF_CA_CONNECTION_CALLER_MODE, false))
		{
			return new HelloSocketFactory(
					mSharedPreferences.getString(backup ? Constants.PREF_CA_HOSTNAME_BACKUP : Constants.PREF_CA_HOSTNAME_PRIMARY, ""),
					mSharedPreferences.getInt(backup ? Constants.PREF_CA_PORT_BACKUP : Constants.PREF_CA_PORT_PRIMARY, 0),
					mSharedPreferences.getString(Constants.PREF_CA_DEVICE_ID, ""),
					mSharedPreferences.getInt(Constants.PREF_CA_CONNECTION_TIMEOUT, 0),
					mSharedPreferences.getInt(Constants.PREF_CA_CONNECTION_RETRY, 0));
		}
		return new ServerSocketFactory(mSharedPreferences.getInt(backup ? Constants.PREF_CA_PORT_BACKUP : Constants.PREF_CA_PORT, 3000));
	}
	
	private void bindViews()
	{
		mToolbar = (GInfoToolbar) findViewById(R.id.toolbar);
		mLayoutResult = findViewById(R.id.layout_result);
		mTextResult = (TextView) findViewById(R.id.text_result);
		mTextCode = (TextView) findViewById(R.id.text_code);
		mTextMessage = (TextView) findViewById(R.id.text_message);
		mTextCounter = (TextView) findViewById(R.id.text_counter);
		mTextDeviceName = (TextView) findViewById(R.id.text_device_name);
		mBtnValidationMode = (Button) findViewById(R.id.btn_validation_mode);
		mBtnDirection = (Button) findViewById(R.id.btn_direction);
		mLayoutManual = findViewById(R.id.layout_manual);
		mEditManualCode = (EditText) findViewById(R.id.edit_manual_code);
		
		mToolbar.setColorProfile(GInfoToolbar.COLOR_PROFILE_OFFLINE, Utility.getColor(this, R.color.colorHeaderOffline));
		mToolbar.setColorProfile(GInfoToolbar.COLOR_PROFILE_ONLINE, Utility.getColor(this, R.color.colorHeaderOnline));
		mToolbar.applyColorProfile(GInfoToolbar.COLOR_PROFILE_OFFLINE);
		mToolbar.setConnectionText(R.string.home_connection_offline);
		mToolbar.setOnItemSelectedListener((item) -> {
			if (item == GInfoToolbar.ITEM_SETTINGS)
			{
				showSettings();
			}
			else if (item == GInfoToolbar.ITEM_HISTORY)
			{
				startActivity(new Intent(this, HistoryActivity.class));
			}
			else
			{
				mToolbar.showPopupMenu();
			}
		});
		mToolbar.inflatePopupMenu(R.menu.menu_home);
		mToolbar.setOnPopupMenuItemClickListener(this::onMenuItemSelected);
		
		// The operator may switch mode and direction only where the setup allows it.
		mBtnValidationMode.setOnClickListener((v) -> mSharedPreferences.edit()
				.putInt(Constants.PREF_SETUP_VALIDATION_MODE, isQueryMode() ? Ticket.ACTION_VALIDATION_PASSAGE : Ticket.ACTION_VALIDATION_QUERY)
				.apply());
		mBtnDirection.setOnClickListener((v) -> mSharedPreferences.edit()
				.putInt(Constants.PREF_SETUP_DIRECTION, readPassageDirection(null) == Ticket.PassageDirection.OUT ? 0 : 1)
				.apply());
		
		findViewById(R.id.btn_camera).setOnClickListener((v) -> {
			TicketReader reader = getTicketReader();
			if (reader != null)
			{
				reader.toggleCamera();
			}
		});
		findViewById(R.id.btn_manual_validate).setOnClickListener((v) -> validateManualCode());
		mEditManualCode.setOnEditorActionListener((v, actionId, event) -> {
			validateManualCode();
			return true;
		});
		// In COUNTER mode a tap on the result area counts a passage, when the setting allows it.
		mLayoutResult.setOnClickListener((v) -> {
			if (mCounterMode && mSharedPreferences.getBoolean(Constants.PREF_COUNTER_USE_DISPLAY, false))
			{
				countPassage();
			}
		});
	}
	
	private void loadSounds()
	{
		mSoundPool = new SoundPool.Builder().setMaxStreams(2).build();
		mSoundValid = loadSound(Constants.FOLDER_SOUNDS_VALID, mSharedPreferences.getString(Constants.PREF_SOUND_VALID, null));
		mSoundNotValid = loadSound(Constants.FOLDER_SOUNDS_NOTVALID, mSharedPreferences.getString(Constants.PREF_SOUND_NOTVALID, null));
	}
	
	/**
	 * Returns 0, no sound, when none is chosen or the asset cannot be opened.
	 */
	private int loadSound(String folder, String name)
	{
		if (StringUtils.isNullOrEmpty(name))
		{
			return 0;
		}
		try
		{
			return mSoundPool.load(getAssets().openFd(folder + "/" + name), 1);
		}
		catch (IOException e)
		{
			Utility.error(DefaultHomeActivity.class, e, "cannot load sound %s/%s", folder, name);
			return 0;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (mClock != null)
		{
			mClock.resume();
			mHardwareMonitor.resume();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (mClock != null)
		{
			mClock.pause();
			mHardwareMonitor.pause();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The app locker turns the app-switch key into this broadcast: it opens the home menu.
		if (Constants.ACTION_MENU.equals(intent.getAction()) && mToolbar != null)
		{
			mToolbar.showPopupMenu();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// In COUNTER mode the volume keys and the camera key count a passage, when the settings
		// allow it.
		if (mCounterMode
		    && ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && mSharedPreferences.getBoolean(Constants.PREF_COUNTER_USE_VOLUME_BUTTONS, false)
		        || keyCode == KeyEvent.KEYCODE_CAMERA && mSharedPreferences.getBoolean(Constants.PREF_COUNTER_USE_CAMERA_BUTTON, false)))
		{
			countPassage();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back never leaves the home by itself. With pref_exit_with_double_back a second back within
		// two seconds asks the PIN to exit.
		if (mSharedPreferences == null)
		{
			super.onBackPressed();
		}
		else if (mSharedPreferences.getBoolean(Constants.PREF_EXIT_WITH_DOUBLE_BACK, false))
		{
			long now = SystemClock.uptimeMillis();
			if (mLastBackPressed > 0 && now - mLastBackPressed < 2000)
			{
				askPin(R.string.home_unlock_exit, Constants.REQUEST_EXIT);
			}
			else
			{
				Toast.makeText(this, R.string.home_press_back_again, Toast.LENGTH_SHORT).show();
			}
			mLastBackPressed = now;
		}
	}
	
	private boolean onMenuItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_home_settings:
				showSettings();
				return true;
			case R.id.action_home_history:
				startActivity(new Intent(this, HistoryActivity.class));
				return true;
			case R.id.action_home_import_white_list:
				startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
						                       .addCategory(Intent.CATEGORY_OPENABLE)
						                       .setType("application/zip"),
				                       Constants.REQUEST_IMPORT_WHITELIST_ZIP);
				return true;
			case R.id.action_home_export_white_list:
				startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
						                       .addCategory(Intent.CATEGORY_OPENABLE)
						                       .setType("application/zip")
						                       .putExtra(Intent.EXTRA_TITLE, Constants.WHITE_LIST_BACKUP_FILE_NAME_ZIP),
				                       Constants.REQUEST_EXPORT_WHITELIST_ZIP);
				return true;
			case R.id.action_home_remove_license:
				askPin(R.string.home_unlock_remove_license, Constants.REQUEST_REMOVE_LICENSE);
				return true;
			case R.id.action_home_exit:
				askPin(R.string.home_unlock_exit, Constants.REQUEST_EXIT);
				return true;
		}
		return false;
	}
	
	private void showSettings()
	{
		mSettingsShown = true;
		mSettingsChanged = false;
		startActivityForResult(new Intent(this, SettingsActivity.class), Constants.REQUEST_SHOW_SETTINGS);
	}
	
	private void askPin(int messageResId, int requestCode)
	{
		startActivityForResult(new Intent(this, PinActivity.class)
				                       .putExtra(Constants.EXTRA_PIN_MESSAGE, getText(messageResId))
				                       .putExtra(Constants.EXTRA_PIN_PIN, mSharedPreferences.getString(Constants.PREF_PIN, null)),
		                       requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GuardianApplication app = (GuardianApplication) getApplication();
		switch (requestCode)
		{
			case Constants.REQUEST_SHOW_SETTINGS:
				// The connection, the reader and the sounds are read when the screen is built, so
				// changed settings take effect through a restart.
				mSettingsShown = false;
				if (mSettingsChanged)
				{
					app.restartApp(1000, Constants.ACTION_RESTART);
				}
				break;
			case Constants.REQUEST_EXIT:
				if (resultCode == RESULT_OK)
				{
					app.exitApp();
				}
				break;
			case Constants.REQUEST_REMOVE_LICENSE:
				if (resultCode == RESULT_OK)
				{
					LicenseManager.getLicenseManager().removeLicense();
					app.restartApp(1000, Constants.ACTION_REMOVE_LICENSE);
				}
				break;
			case Constants.REQUEST_IMPORT_WHITELIST_ZIP:
				if (resultCode == RESULT_OK && data != null && data.getData() != null)
				{
					mWhiteList.importWhiteListFromZipAsync(this, data.getData(), new PDARecordFormatter(mCharset), WHITE_LIST_ZIP_ENTRY,
							(count) -> mDialogHelper.showMessage(count < 0 ? getString(R.string.home_white_list_import_error) : getString(R.string.home_white_list_imported, count)));
				}
				break;
			case Constants.REQUEST_EXPORT_WHITELIST_ZIP:
				if (resultCode == RESULT_OK && data != null && data.getData() != null)
				{
					mWhiteList.exportWhiteListToZipAsync(this, data.getData(), new PDARecordFormatter(mCharset), WHITE_LIST_ZIP_ENTRY,
							(count) -> mDialogHelper.showMessage(count < 0 ? getString(R.string.home_white_list_export_error) : getString(R.string.home_white_list_exported, count)));
				}
				break;
			case Constants.REQUEST_INSTALL_APK:
				Utility.info(DefaultHomeActivity.class, "app update install result %s", resultCode);
				break;
		}
	}
	
	@Override
	protected TicketReader createTicketReader()
	{
		// Behind a refused licence the screen was never built and closes: no reader.
		if (mSharedPreferences == null)
		{
			return null;
		}
		TicketReader.Builder builder = new TicketReader.Builder()
				.withActivity(this)
				.setTicketReaderType(BuildConfig.TICKET_READER)
				.useNfc()
				.enableBarcodes(mSharedPreferences)
				.enableContinuosReading(mSharedPreferences.getLong(Constants.PREF_SETUP_DISCARD_TIMEOUT, 0))
				.setCallback(this);
		if (mSharedPreferences.getBoolean(Constants.PREF_SETUP_LIGHT_READING, true))
		{
			builder.turnOnLightWhileReading();
		}
		if (mSharedPreferences.getBoolean(Constants.PREF_SOUND_GOOD_READ_ENABLED, false))
		{
			builder.beepOnGoodRead();
		}
		if (mSharedPreferences.getBoolean(Constants.PREF_SOUND_BAD_READ_ENABLED, false))
		{
			builder.beepOnBadRead();
		}
		if (mSharedPreferences.getBoolean(Constants.PREF_SCADINT_ENABLED, false))
		{
			builder.useScanditFragment(R.id.camera_container, SCANDIT_LICENSE_KEY);
		}
		else
		{
			builder.useCameraFragment(R.id.camera_container);
		}
		return builder.create();
	}
	
	/**
	 * On the main thread, once the white list cache holds the stored list: the white-list demo
	 * factories read it when they are created, so demo mode waits for both the list and the reader.
	 */
	private void onWhiteListReady()
	{
		mWhiteListReady = true;
		if (mWhiteList != null && getTicketReader() != null)
		{
			onTicketReaderCreated(getTicketReader());
		}
	}
	
	@Override
	protected void onTicketReaderCreated(TicketReader reader)
	{
		// Demo mode fires simulated reads; the interval preference is in seconds.
		if (mWhiteListReady && mSharedPreferences.getBoolean(Constants.PREF_DEMO_MODE, false))
		{
			if (mSharedPreferences.getBoolean(Constants.PREF_DEMO_BARCODE_RESET_STATS, false))
			{
				mStatCounters.reset();
			}
			reader.demoMode(true,
			                mSharedPreferences.getInt(Constants.PREF_DEMO_BARCODE_TRIGGER_INTERVAL, 6) * 1000,
			                mSharedPreferences.getInt(Constants.PREF_DEMO_BARCODE_TRIGGER_TIMES, 0),
			                createDemoTicketFactory(mSharedPreferences.getInt(Constants.PREF_DEMO_BARCODE_FACTORY_MODE, Constants.DEMO_BARCODE_FACTORY_MODE_DEFAULT),
			                                        mSharedPreferences.getBoolean(Constants.PREF_DEMO_BARCODE_TRIGGER_ONFAILURE, false)));
		}
	}
	
	@Override
	protected void onNfcCardDecoderCreated(NfcCardDecoder nfcCardDecoder)
	{
		nfcCardDecoder.setReverseUid(mSharedPreferences.getBoolean(Constants.PREF_NFC_UID_REVERSE, false));
	}
	
	@Override
	public void onNfcNotAvailable()
	{
		Utility.info(DefaultHomeActivity.class, "NFC not available");
	}
	
	@Override
	public void onNfcDisabled()
	{
		mDialogHelper.showMessage(R.string.home_nfc_disabled);
	}
	
	@Override
	public void onTicketReaderNotAvailable()
	{
		mDialogHelper.showMessage(R.string.home_reader_not_available);
	}
	
	@Override
	public void onTicketReaderTriggerChanged(boolean trigger, int maker)
	{
		Utility.debug(DefaultHomeActivity.class, "trigger %s (source %s)", trigger, maker);
	}
	
	@Override
	public void onTicketRead(Ticket ticket)
	{
		mStatCounters.ticketReadSuccessful();
		validate(ticket);
	}
	
	@Override
	public void onTicketReadFailure(Ticket ticket, Throwable ex)
	{
		// A camera closed without a code gives neither a ticket nor an error: nothing was read.
		if (ticket != null || ex != null)
		{
			mStatCounters.ticketReadFailure();
			runOnUiThread(() -> showResult(R.color.colorValidationNotValid, R.string.home_read_error, ticket != null ? ticket.getCode() : null, ""));
		}
	}
	
	private void validateManualCode()
	{
		String code = mEditManualCode.getText().toString().trim();
		if (code.length() > 0)
		{
			mEditManualCode.setText(null);
			validate(Ticket.create(code, null, Ticket.Source.MANUAL, Ticket.Maker.KEYBOARD));
		}
	}
	
	/**
	 * A counted passage has no ticket of its own: it goes to the validator as a manual entry with
	 * the empty code.
	 */
	private void countPassage()
	{
		validate(Ticket.create(Ticket.EMPTY_CODE, null, Ticket.Source.MANUAL, Ticket.Maker.KEYBOARD));
	}
	
	/**
	 * Reads may come from any thread. A settings code (//ZGHSv...) is applied instead of validated;
	 * any other ticket takes the validation mode and direction of the setup.
	 */
	private void validate(Ticket ticket)
	{
		if (mValidator == null)
		{
			return;
		}
		Matcher settings = ticket.getCode() != null ? SettingsHelper.ZHGSFormatMatcher(ticket.getCode()) : null;
		if (settings != null && settings.matches())
		{
			runOnUiThread(() -> applySettings(settings));
			return;
		}
		int capacity = mSharedPreferences.getInt(Constants.PREF_COUNTER_CAPACITY, 0);
		if (mCounterMode && capacity > 0 && mCounterCount >= capacity)
		{
			runOnUiThread(() -> showResult(R.color.colorValidationNotValid, R.string.home_result_not_valid, ticket.getCode(), getString(R.string.home_counter_full)));
			return;
		}
		ticket.setAction(mSharedPreferences.getInt(Constants.PREF_SETUP_VALIDATION_MODE, Ticket.ACTION_VALIDATION_PASSAGE));
		ticket.setPassageDirection(readPassageDirection(null));
		if (!mValidator.requestValidation(ticket))
		{
			Utility.debug(DefaultHomeActivity.class, "validation running: %s dropped", ticket.getCode());
		}
	}
	
	/**
	 * Applies the groups of a scanned settings code, then restarts so that every part reads them.
	 */
	private void applySettings(Matcher settings)
	{
		try
		{
			SettingsHelper.fromJSON(Integer.parseInt(settings.group(1)), new JSONObject(settings.group(3)), mSharedPreferences, Integer.parseInt(settings.group(2)));
			Toast.makeText(this, R.string.home_settings_applied, Toast.LENGTH_LONG).show();
			((GuardianApplication) getApplication()).restartApp(1000, Constants.ACTION_RESTART);
		}
		catch (JSONException | NumberFormatException e)
		{
			Utility.error(DefaultHomeActivity.class, "settings code not valid", e);
			mDialogHelper.showMessage(R.string.home_settings_not_valid);
		}
	}
	
	@Override
	public void onValidationAccepted(Ticket ticket)
	{
		runOnUiThread(() -> showResult(R.color.colorValidationWaiting, R.string.home_result_validating, ticket.getCode(), ""));
	}
	
	@Override
	public void onValidationSkipped(Ticket ticket)
	{
		runOnUiThread(() -> showResult(R.color.colorValidationNeutral, R.string.home_result_skipped, ticket.getCode(), ""));
	}
	
	@Override
	public void onValidationResponse(ValidatorResponse response)
	{
		Ticket ticket = response.getTicket();
		boolean valid = response.isValid();
		// An online answer brings its text rows through onMessageReceived instead.
		showResult(0, valid ? R.string.home_result_valid : R.string.home_result_not_valid,
		           ticket != null ? ticket.getCode() : null, response.getResponse());
		mLayoutResult.setBackgroundColor(getResultColor(valid));
		
		if (mSharedPreferences.getBoolean(Constants.PREF_SOUND_VALIDATION_ENABLED, false) && mSoundPool != null)
		{
			int sound = valid ? mSoundValid : mSoundNotValid;
			if (sound != 0)
			{
				mSoundPool.play(sound, 1, 1, 1, 0, 1);
			}
		}
		if (mSharedPreferences.getBoolean(valid ? Constants.PREF_VIBRATE_VALID : Constants.PREF_VIBRATE_NOTVALID, false) && mVibrator != null)
		{
			mVibrator.vibrate(valid ? 150 : 600);
		}
		
		if (ticket != null)
		{
			if (ticket.getAction() == Ticket.ACTION_VALIDATION_PASSAGE)
			{
				mStatCounters.validation(valid, ticket.getPassageDirection(), response.isOnline());
			}
			else
			{
				mStatCounters.query(valid, ticket.getPassageDirection(), response.isOnline());
			}
			if (mCounterMode && valid && ticket.getAction() == Ticket.ACTION_VALIDATION_PASSAGE)
			{
				mCounterCount++;
				refreshCounter();
			}
		}
	}
	
	/**
	 * The valid colour is the setup colour when one is set; with pref_setup_singlecolor the not
	 * valid answer shows the same colour and differs by its text only.
	 */
	private int getResultColor(boolean valid)
	{
		int color = mSharedPreferences.getInt(Constants.PREF_SETUP_COLOR, 0);
		int validColor = color != 0 ? color | Color.BLACK : Utility.getColor(this, R.color.colorValidationValid);
		return valid || mSharedPreferences.getBoolean(Constants.PREF_SETUP_SINGLECOLOR, false) ? validColor : Utility.getColor(this, R.color.colorValidationNotValid);
	}
	
	/**
	 * A zero colour keeps the current background and a null message keeps the current rows.
	 */
	private void showResult(int colorResId, int titleResId, String code, String message)
	{
		if (colorResId != 0)
		{
			mLayoutResult.setBackgroundColor(Utility.getColor(this, colorResId));
		}
		mTextResult.setText(titleResId);
		mTextCode.setText(code);
		if (message != null)
		{
			mTextMessage.setText(message);
		}
	}
	
	private void refreshCounter()
	{
		int capacity = mSharedPreferences.getInt(Constants.PREF_COUNTER_CAPACITY, 0);
		mTextCounter.setText(capacity > 0 ? getString(R.string.home_counter_capacity, mCounterCount, capacity) : getString(R.string.home_counter_count, mCounterCount));
	}
	
	/**
	 * Shows the setup as the preferences hold it: device name, mode and direction (switchable only
	 * where allowed), the manual code field, the counter.
	 */
	private void refreshSetup()
	{
		mTextDeviceName.setText(mSharedPreferences.getString(Constants.PREF_DEVICE_NAME, ""));
		mBtnValidationMode.setText(isQueryMode() ? R.string.home_mode_query : R.string.home_mode_passage);
		mBtnValidationMode.setEnabled(mSharedPreferences.getBoolean(Constants.PREF_SETUP_CHANGE_VALIDATION_MODE, false));
		mBtnDirection.setText(readPassageDirection(null) == Ticket.PassageDirection.OUT ? R.string.home_direction_exit : R.string.home_direction_entry);
		mBtnDirection.setEnabled(mSharedPreferences.getBoolean(Constants.PREF_SETUP_CHANGE_DIRECTION, false));
		mLayoutManual.setVisibility(mSharedPreferences.getBoolean(Constants.PREF_SETUP_MANUAL_MODE, false) ? View.VISIBLE : View.GONE);
		mTextCounter.setVisibility(mCounterMode ? View.VISIBLE : View.GONE);
		refreshCounter();
	}
	
	private boolean isQueryMode()
	{
		return mSharedPreferences.getInt(Constants.PREF_SETUP_VALIDATION_MODE, Ticket.ACTION_VALIDATION_PASSAGE) == Ticket.ACTION_VALIDATION_QUERY;
	}
	
	/**
	 * A request of the data settings is a flag: it is served and cleared here.
	 */
	private boolean consumeRequest(String key)
	{
		if (!mSharedPreferences.getBoolean(key, false))
		{
			return false;
		}
		mSharedPreferences.edit().putBoolean(key, false).apply();
		return true;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key == null)
		{
			return;
		}
		TicketReader reader = getTicketReader();
		switch (key)
		{
			case Constants.PREF_REQUEST_CLOCKGAP_CLEAR:
				if (consumeRequest(key))
				{
					AppClock.setGap(0);
					sharedPreferences.edit().putLong(Constants.PREF_SERVERTIME_GAP, 0).apply();
					mClock.resync();
				}
				return;
			case Constants.PREF_REQUEST_STATS_CLEAR:
				if (consumeRequest(key))
				{
					mStatCounters.reset();
				}
				return;
			case Constants.PREF_REQUEST_WHITELIST_CLEAR:
				if (consumeRequest(key))
				{
					mWhiteList.clearWhiteList();
				}
				return;
			// These two are served by the central server at its next poll.
			case Constants.PREF_REQUEST_WHITELIST_UPDATE:
				mWhiteListUpdateRequested |= consumeRequest(key);
				return;
			case Constants.PREF_REQUEST_APP_UPDATE:
				mAppUpdateRequested |= consumeRequest(key);
				return;
			// These apply at once; everything else that is read only here waits for a restart.
			case Constants.PREF_SETUP_MIN_LENGTH:
				mValidator.setDiscardTicketLength(sharedPreferences.getInt(key, 0));
				break;
			case Constants.PREF_SETUP_DISCARD_TIMEOUT:
				mValidator.setDiscardSameTicketTimeout(sharedPreferences.getLong(key, 0));
				break;
			case Constants.PREF_SETUP_BARCODE_YEAR:
				mValidator.setTicketFixer(sharedPreferences.getBoolean(key, false) ? new BarcodeYearTicketFixer() : null);
				break;
			case Constants.PREF_SETUP_LIGHT_READING:
				if (reader != null)
				{
					reader.setTurnOnLightWhileReading(sharedPreferences.getBoolean(key, true));
				}
				break;
			case Constants.PREF_SOUND_GOOD_READ_ENABLED:
				if (reader != null)
				{
					reader.setBeepOnGoodRead(sharedPreferences.getBoolean(key, false));
				}
				break;
			case Constants.PREF_SOUND_BAD_READ_ENABLED:
				if (reader != null)
				{
					reader.setBeepOnBadRead(sharedPreferences.getBoolean(key, false));
				}
				break;
		}
		if (mSettingsShown)
		{
			mSettingsChanged = true;
		}
		refreshSetup();
	}
	
	@Override
	public AppVersion readVersion(Provider provider)
	{
		return AppVersion.current(this);
	}
	
	@Override
	public float readBatteryLevel(Provider provider)
	{
		return mHardwareMonitor.getBatteryLevel();
	}
	
	@Override
	public float readConnectivityLevel(Provider provider)
	{
		int type = mHardwareMonitor.getConnectionType();
		if (type == HardwareMonitor.TYPE_WIFI)
		{
			return mHardwareMonitor.getWifiLevel();
		}
		return type == HardwareMonitor.TYPE_MOBILE ? mHardwareMonitor.getTelephoneLevel() : 0;
	}
	
	@Override
	public boolean readBatteryIsCharging(Provider provider)
	{
		return mHardwareMonitor.isCharging();
	}
	
	/**
	 * pref_setup_direction holds 0 for entry and 1 for exit.
	 */
	@Override
	public int readPassageDirection(Provider provider)
	{
		return mSharedPreferences.getInt(Constants.PREF_SETUP_DIRECTION, 0) == 1 ? Ticket.PassageDirection.OUT : Ticket.PassageDirection.IN;
	}
	
	/**
	 * Called on the channel's thread. A transfer shows a progress dialog; the white list outcome is
	 * shown once the transfer has ended.
	 */
	@Override
	public void onDataReceived(Provider provider, int channel, int reason, int percent, int idx, int length)
	{
		switch (reason)
		{
			case MSG_DOWNLOAD_START:
				mDialogHelper.showProgress(R.string.home_data_transfer);
				break;
			case MSG_PACKET_RECEIVED:
				// percent carries the packet index and idx the packet count.
				if (percent == 0)
				{
					mDialogHelper.showProgress(getText(R.string.home_data_transfer), idx);
				}
				mDialogHelper.updateProgress(percent + 1);
				break;
			case MSG_PASS_REQUIRED:
				mDialogHelper.showProgress(getString(R.string.home_passages_upload, percent));
				break;
			case MSG_WHITELIST_UPDATED:
				mWhiteListUpdateRequested = false;
				mPendingMessage = getString(R.string.home_white_list_updated, percent);
				break;
			case MSG_WHITELIST_CLEARED:
				mWhiteListUpdateRequested = false;
				mPendingMessage = getString(R.string.home_white_list_cleared);
				break;
			case MSG_DOWNLOAD_END:
			case MSG_DOWNLOAD_CANCELED:
				String message = mPendingMessage;
				mPendingMessage = null;
				if (message != null)
				{
					mDialogHelper.showMessage(message);
				}
				else
				{
					mDialogHelper.hide();
				}
				break;
			case MSG_AUTO_REQUEST_UPDATE:
				mAppUpdateRequested = true;
				break;
		}
	}
	
	@Override
	public void onConnectionChanged(Provider provider, int channel, boolean connected, String info)
	{
		runOnUiThread(() -> {
			mToolbar.applyColorProfile(connected ? GInfoToolbar.COLOR_PROFILE_ONLINE : GInfoToolbar.COLOR_PROFILE_OFFLINE);
			mToolbar.setConnectionText(connected ? getString(R.string.home_connection_online, StringUtils.nvl(info, "")) : getString(R.string.home_connection_offline));
		});
	}
	
	@Override
	public void onDeviceNameChanged(Provider provider, int channel, String deviceName)
	{
		mSharedPreferences.edit().putString(Constants.PREF_DEVICE_NAME, deviceName).apply();
	}
	
	/**
	 * The rows of a validation answer go under the result; the other messages of the central
	 * server are shown in a dialog.
	 */
	@Override
	public void onMessageReceived(Provider provider, int channel, boolean all, int type, String... messages)
	{
		String text = messages != null ? StringUtils.join("\n", true, messages) : "";
		if (type == MSG_TYPE_VALIDATION_RESPONSE)
		{
			runOnUiThread(() -> mTextMessage.setText(text));
		}
		else if (!StringUtils.isNullOrEmpty(text))
		{
			mDialogHelper.showMessage(text);
		}
	}
	
	/**
	 * "it", "en" or "custom". A change of the shown language restarts the app.
	 */
	@Override
	public void onLanguageChanged(Provider provider, int channel, String language)
	{
		mSharedPreferences.edit().putString(Constants.PREF_SETUP_LANGUAGE, language).apply();
		runOnUiThread(() -> {
			if (LanguageHelper.changeLanguage(this))
			{
				((GuardianApplication) getApplication()).restartApp(1000, Constants.ACTION_CHANGE_LANGUAGE);
			}
		});
	}
	
	@Override
	public void onTimeChanged(Provider provider, int channel, long time)
	{
		AppClock.setRefTime(time);
		mSharedPreferences.edit().putLong(Constants.PREF_SERVERTIME_GAP, AppClock.getGap()).apply();
		if (mClock != null)
		{
			mClock.resync();
		}
	}
	
	@Override
	public String needFile(Provider provider, int channel)
	{
		// An app update, asked for in the data settings or by the central server, asks for the APK.
		return mAppUpdateRequested ? BuildConfig.APK_FILENAME : null;
	}
	
	@Override
	public boolean needWhiteList(Provider provider, int channel)
	{
		return mWhiteListUpdateRequested;
	}
	
	/**
	 * A received update holds the APK, or is the APK itself: it is installed (request 1008).
	 */
	@Override
	public void onFileReceived(Provider provider, int channel, File file)
	{
		try
		{
			if (Utility.extractApk(this, file, BuildConfig.APK_FILENAME, true))
			{
				mAppUpdateRequested = false;
				runOnUiThread(() -> Utility.installApk(Utility.resolveFile(this, BuildConfig.APK_FILENAME), this, Constants.REQUEST_INSTALL_APK));
			}
			else
			{
				Utility.warn(DefaultHomeActivity.class, "received file %s holds no %s", file, BuildConfig.APK_FILENAME);
			}
		}
		catch (IOException e)
		{
			Utility.error(DefaultHomeActivity.class, e, "cannot extract %s", file);
		}
	}
	
	/**
	 * Setup sent by the central server, stored in the pref_setup_* keys: passage and query both
	 * allowed let the operator switch mode; a single one sets it. The timeZone flag has no setting
	 * of its own here.
	 */
	@Override
	public void onSetupChanged(Provider provider, int channel, boolean manualMode, boolean passageEnabled, boolean queryEnabled,
	                           boolean changeDirection, int direction, boolean lightReading, int validColor, boolean timeZone,
	                           Long discardTimeout, Integer minLength)
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit()
				.putBoolean(Constants.PREF_SETUP_MANUAL_MODE, manualMode)
				.putBoolean(Constants.PREF_SETUP_CHANGE_VALIDATION_MODE, passageEnabled && queryEnabled)
				.putBoolean(Constants.PREF_SETUP_CHANGE_DIRECTION, changeDirection)
				.putInt(Constants.PREF_SETUP_DIRECTION, direction == Ticket.PassageDirection.OUT ? 1 : 0)
				.putBoolean(Constants.PREF_SETUP_LIGHT_READING, lightReading)
				.putInt(Constants.PREF_SETUP_COLOR, validColor);
		if (passageEnabled != queryEnabled)
		{
			editor.putInt(Constants.PREF_SETUP_VALIDATION_MODE, queryEnabled ? Ticket.ACTION_VALIDATION_QUERY : Ticket.ACTION_VALIDATION_PASSAGE);
		}
		if (discardTimeout != null)
		{
			editor.putLong(Constants.PREF_SETUP_DISCARD_TIMEOUT, discardTimeout);
		}
		if (minLength != null)
		{
			editor.putInt(Constants.PREF_SETUP_MIN_LENGTH, minLength);
		}
		editor.apply();
	}
	
	@Override
	public void onClockTick()
	{
		runOnUiThread(() -> mToolbar.setClockText(mClockFormat.format(AppClock.newDate())));
	}
	
	@Override
	public void onBatteryChanged(float level, boolean isCharging, boolean isCharginViaUsb, boolean isCharginViaAc)
	{
		runOnUiThread(() -> mToolbar.setBatteryLevel(Math.round(level * 100), isCharging));
	}
	
	@Override
	public void onConnectivityChanged(int type, int subType, float level, String info)
	{
		runOnUiThread(() -> mToolbar.setConnectionLevel(Math.round(level * 100), type));
	}
	
	@Override
	public void dismiss()
	{
		// Each part is nulled after release, so a second dismiss skips it.
		super.dismiss();
		
		if (mSharedPreferences != null)
		{
			mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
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
		
		if (mHardwareMonitor != null)
		{
			mHardwareMonitor.dismiss();
		}
		
		if (mSoundPool != null)
		{
			mSoundPool.release();
			mSoundPool = null;
		}
	}
}
