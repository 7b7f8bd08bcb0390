/*
 * Runs the virtual-reader home screen. Once onReady runs, it builds six pager pages, registers on
 * the RxEventBus and builds a WhiteList over the application's request cache, target pool and
 * reader pool. The TicketValidator is made only when that white list reports it is created, and
 * only then do the pages get the cache-ready message. Page messages arrive in onMessageReceived,
 * which builds or looks up VMTargetRequest objects, locks the pager on the status or special page,
 * and passes requests to sendRequest or requestList. Validator callbacks and VMProviderCallback
 * methods report back through send, and every path checks mWhiteList, mValidator and
 * mEventBusSender for null because they are null before setup and after dismiss.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import it.renvalor.stadio.ghs.AppVersion;
import it.renvalor.stadio.ghs.BuildConfig;
import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.LanguageHelper;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.barcodeReader.TicketReader;
import it.renvalor.stadio.ghs.barcodeReader.TicketReaderReceiverActivity;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCardDecoder;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.VMTargetPool;
import it.renvalor.stadio.ghs.data.VMTargetRequest;
import it.renvalor.stadio.ghs.data.WhiteList;
import it.renvalor.stadio.ghs.validator.TicketValidator;
import it.renvalor.stadio.ghs.validator.ValidatorResponse;
import it.renvalor.stadio.ghs.validator.provider.DoubleChannelVMPdaEmulatorHelper;
import it.renvalor.stadio.ghs.validator.provider.FallbackTicketValidatorProvider;
import it.renvalor.stadio.ghs.validator.provider.HelloSocketFactory;
import it.renvalor.stadio.ghs.validator.provider.Provider;
import it.renvalor.stadio.ghs.validator.provider.ServerSocketFactory;
import it.renvalor.stadio.ghs.validator.provider.SocketFactory;
import it.renvalor.stadio.ghs.validator.provider.VMProviderCallback;
import it.renvalor.stadio.guardianlib.AppClock;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;
import it.renvalor.stadio.guardianlib.ViewPagerEx;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Home screen of the virtual reader (action VIRTUAL_READER). It hosts the VM pages in a ViewPagerEx
 * and answers their RxEventBus messages (Constants.MSG_FROM_FRAGMENT_*): requests to the targets
 * and readers go to the central system through the VM PDA channels, and what the channels report
 * goes back to the pages (Constants.MSG_TO_FRAGMENT_*).
 */
public class VMHomeActivity extends TicketReaderReceiverActivity implements TicketReader.Callback,
        TicketValidator.Callback, VMProviderCallback, RxEventBus.OnMessageReceivedListener {

    /**
     * Pages of the pager. The status and special pages are locked on while they show a request.
     */
    private static final int PAGE_ACTION = 0;
    private static final int PAGE_STATUS = 1;
    private static final int PAGE_READERS = 2;
    private static final int PAGE_SPECIAL = 3;
    private static final int PAGE_HISTORY = 4;
    /**
     * Last page index: onReady uses it as the offscreen limit and, plus one, as the page count, so
     * a new page has to be placed before it or this value raised.
     */
    private static final int PAGE_MESSAGES = 5;

    /**
     * Assigned in onReady; every later reader, including the channel-thread callbacks
     * onTimeChanged and onLanguageChanged, dereferences it without a null check.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Null before onReady and after dismiss; send copies it into a local first, so a dismiss
     * between the check and the call cannot cause a null dereference.
     */
    private RxEventBus.RxEventBusSender mEventBusSender;
    private ViewPagerEx mPager;
    /**
     * Set in onReady and cleared in dismiss; handlers that find it null either do nothing, show
     * the not-created toast or send the offline message.
     */
    private WhiteList mWhiteList;
    /**
     * Null until onWhiteListCreated runs and again after dismiss; sendRequest then marks requests
     * failed with the offline message instead of passing them on.
     */
    private TicketValidator mValidator;
    /**
     * Fourteen digits, year first down to seconds, so the stored lastModified strings sort in time
     * order.
     */
    private final DateFormat mLastModifiedFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((GuardianApplication) getApplication()).registerHome(this);

        // The home is registered with the application before the base class's onCreate runs.
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs only behind the licence check.
     */
    @Override
    protected void onReady() {
        super.onReady();
        LanguageHelper.changeLanguage(this);
        setContentView(R.layout.activity_vm_home);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the server time offset saved by onTimeChanged, so AppClock dates, such as the
        // lastModified stamps, use the corrected time from the start; 0 means no correction.
        AppClock.setGap(mSharedPreferences.getLong("pref_servertime_gap", 0));

        mPager = findViewById(R.id.pager);
        // Every page keeps its view, so each stays registered on the bus.
        mPager.setOffscreenPageLimit(PAGE_MESSAGES);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed
        // state, while the other kept pages stay started.
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                // Six pages, PAGE_ACTION through PAGE_MESSAGES.
                return PAGE_MESSAGES + 1;
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only for a position that has no fragment yet;
                // index 5 and any other value fall to the messages page.
                switch (position) {
                    case PAGE_ACTION:
                        return new VMTargetRequestActionFragment().init();
                    case PAGE_STATUS:
                        return new VMTargetRequestStatusFragment().init();
                    case PAGE_READERS:
                        return new VMTargetRequestReadersFragment().init();
                    case PAGE_SPECIAL:
                        return new VMTargetRequestSpecialFragment().init();
                    case PAGE_HISTORY:
                        return new VMTargetRequestHistoryFragment().init();
                    default:
                        return new OnlineMessageFragment().init();
                }
            }
        });
        // Page messages can arrive from here on, before the white list and validator exist, which
        // is why the message handlers check both for null.
        mEventBusSender = RxEventBus.register(this);

        // The pages read the application's pools and request cache: the white list works on them.
        GuardianApplication app = (GuardianApplication) getApplication();
        VMTargetPool targetPool = app.getVMTargetPool();
        // The integers extracted from pref_vm_reader_list become the allowed targets; the confirm
        // handlers send the page to the target selector for any target outside a non-empty allowed
        // set.
        targetPool.setAllowedTargets(Utility.extractInts(mSharedPreferences.getString("pref_vm_reader_list", "")));
        // The validator is built only inside onWhiteListCreated, from the white list that the
        // callback passes.
        mWhiteList = new WhiteList.Builder()
                .useVMTargetRequestCache(app.getVMTargetRequestCache())
                .useVMTargetPool(targetPool, false)
                .useVMReaderPool(app.getVMReaderPool())
                .create(this, new WhiteList.WhiteListCallback() {
                    @Override
                    public void onWhiteListCreated(WhiteList whiteList) {
                        // The validator is created before the cache-ready message, so a page that
                        // reacts by sending a request finds mValidator already set.
                        createValidator(whiteList);
                        send(Constants.MSG_TO_FRAGMENT_CACHE_READY, 0, null);
                    }

                    @Override
                    public void onWhiteListWritingData(WhiteList whiteList, int action, boolean bulk) {
                    }
                });
    }

    /**
     * The VM PDA channels (the backup one when enabled), then the fallback, which answers offline
     * when no channel took the request.
     */
    private void createValidator(WhiteList whiteList) {
        // Defaults apply when a setting is absent: 10000 for the validation timeout and UTF8 for
        // the charset; a charset name Java does not know makes Charset.forName throw here.
        String connectionKey = mSharedPreferences.getString("pref_ca_connection_key", "01234567890");
        int validationTimeout = mSharedPreferences.getInt("pref_ca_validation_timeout", 10000);
        Charset charset = Charset.forName(mSharedPreferences.getString("pref_connection_charset", "UTF8"));
        DoubleChannelVMPdaEmulatorHelper channels = new DoubleChannelVMPdaEmulatorHelper(this);

        // The discard settings default to 0. Callbacks are emitted on the main thread, so
        // onValidationSkipped and onValidationResponse save requests on the same thread as the
        // page handlers.
        TicketValidator.Builder builder = new TicketValidator.Builder()
                .discardTicketLength(mSharedPreferences.getInt(Constants.PREF_SETUP_MIN_LENGTH, 0))
                .discardSameTicketTimeout(mSharedPreferences.getLong(Constants.PREF_SETUP_DISCARD_TIMEOUT, 0))
                .setEmitCallbackOnMainThread(true)
                .addProvider(channels.createPrimaryChannel(this, connectionKey, validationTimeout, whiteList, charset, createSocketFactory(false)));
        if (mSharedPreferences.getBoolean("pref_ca_connection_backup_enabled", false)) {
            builder.addProvider(channels.createBackupChannel(this, connectionKey, validationTimeout, whiteList, charset, createSocketFactory(true)));
        }
        // The fallback provider is added after the primary and optional backup channels.
        // create(this) makes this activity the validator's callback, and resume is called at once.
        mValidator = builder.addProvider(new FallbackTicketValidatorProvider()).create(this);
        mValidator.resume();
    }

    /**
     * The app listens for the central system, or in caller mode connects to it.
     */
    private SocketFactory createSocketFactory(boolean backup) {
        // Caller mode passes host, port, device id, connection timeout and retry count to
        // HelloSocketFactory, with empty strings and 0 as defaults; the backup flag switches only
        // the host and port keys.
        if (mSharedPreferences.getBoolean("pref_ca_connection_caller_mode", false)) {
            return new HelloSocketFactory(
                    mSharedPreferences.getString(backup ? "pref_ca_hostname_backup" : "pref_ca_hostname_primary", ""),
                    mSharedPreferences.getInt(backup ? "pref_ca_port_backup" : "pref_ca_port", 0),
                    mSharedPreferences.getString("pref_ca_device_id", ""),
                    mSharedPreferences.getInt("pref_ca_connection_timeout", 0),
                    mSharedPreferences.getInt("pref_ca_connection_retry", 0));
        }
        // Listening mode needs only the port; here the default is 3000, while caller mode defaults
        // the same keys to 0.
        return new ServerSocketFactory(mSharedPreferences.getInt(backup ? "pref_ca_port_backup" : "pref_ca_port", 3000));
    }

    public WhiteList getWhiteList() {
        return mWhiteList;
    }

    @Override
    public void onBackPressed() {
        // A page locked on (status, special) goes back to the page it was opened from.
        if (mPager != null && !mPager.isScrollEnabled()) {
            mPager.unlock();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void dismiss() {
        // The bus sender goes first, so no page message reaches this screen while the validator
        // and white list are dismissed; each field is nulled so later calls take their null
        // branches.
        super.dismiss();

        if (mEventBusSender != null) {
            mEventBusSender.unregister();
            mEventBusSender = null;
        }

        if (mValidator != null) {
            mValidator.dismiss();
            mValidator = null;
        }

        if (mWhiteList != null) {
            mWhiteList.dismiss();
            mWhiteList = null;
        }
    }

    private void send(int what, int arg1, Object data) {
        // Read once into a local: channel threads call send while dismiss may null the field on
        // the main thread.
        RxEventBus.RxEventBusSender sender = mEventBusSender;
        if (sender != null) {
            sender.sendMessage(what, arg1, data);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Messages of the pages
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onMessageReceived(int what, int arg1, int arg2, int arg3, Object data) {
        // The meaning of arg1, arg2, arg3 and data depends on the message and is noted at each
        // case; unknown codes are ignored.
        switch (what) {
            // send request: the request the page confirmed (status page) or built (special page)
            case Constants.MSG_FROM_FRAGMENT_SEND_REQUEST:
                // data must be a VMTargetRequest, or the cast throws.
                sendRequest((VMTargetRequest) data);
                break;

            // cancel or hide request: back to the page the request was opened from
            case Constants.MSG_FROM_FRAGMENT_CANCEL_OR_HIDE_REQUEST:
                mPager.unlock();
                break;

            case Constants.MSG_FROM_FRAGMENT_SHOW_CAMERA:
                if (getTicketReader() != null) {
                    getTicketReader().showCamera();
                }
                break;

            // clone request (retry): arg1 is the request id
            case Constants.MSG_FROM_FRAGMENT_CLONE_REQUEST: {
                // The retry is a new request copied from the cached one, not the cached object
                // sent again, and it goes through confirmation like any new request; an unknown id
                // does nothing.
                VMTargetRequest request = mWhiteList == null ? null : mWhiteList.getVMTargetRequestCache().get(arg1);
                if (request != null) {
                    confirmRequest(mWhiteList.createNewVMTargetRequest(request));
                }
                break;
            }

            // read targets, read readers: answered with 9/11 when the list arrives, or with 7
            case Constants.MSG_FROM_FRAGMENT_READ_TARGETS:
                // A null list request, when there is no white list yet, ends in the offline
                // message inside requestList.
                requestList(mWhiteList == null ? null : mWhiteList.requestVMTargetList());
                break;

            case Constants.MSG_FROM_FRAGMENT_READ_READERS:
                requestList(mWhiteList == null ? null : mWhiteList.requestVMReaderList());
                break;

            // show special: the selected readers
            case Constants.MSG_FROM_FRAGMENT_SHOW_SPECIAL:
                // The pager stays on the special page until the back key or a cancel message
                // unlocks it.
                mPager.lock(PAGE_SPECIAL);
                send(Constants.MSG_TO_FRAGMENT_SELECT_SPECIAL_ACTION, 0, data);
                break;

            // confirm request with a ticket (data: code) or manual unlocks (data: count):
            // arg1 target, arg2 action, arg3 passage direction
            case Constants.MSG_FROM_FRAGMENT_CONFIRM_REQUEST_TICKET:
            case Constants.MSG_FROM_FRAGMENT_CONFIRM_REQUEST_MANUAL: {
                VMTargetPool targetPool = ((GuardianApplication) getApplication()).getVMTargetPool();
                // Example: with allowed targets 3 and 5, target 4 goes to the selector and 5 goes
                // on; with no allowed targets any target from 0 up is accepted; -1 always goes to
                // the selector.
                if (arg1 < 0 || (targetPool.hasAllowedTargets() && !targetPool.isTargetAllowed(arg1))) {
                    // no usable target: the action page opens the target selector
                    send(Constants.MSG_TO_FRAGMENT_SELECT_TARGET, 0, null);
                    break;
                }
                // A null request, from a missing white list or a creation that returned null,
                // still reaches confirmRequest, which then shows the not-created toast.
                VMTargetRequest request = mWhiteList == null ? null : mWhiteList.createNewVMTargetRequest(arg1, arg2);
                if (request != null) {
                    request.setPassageDirection(arg3);
                    if (what == Constants.MSG_FROM_FRAGMENT_CONFIRM_REQUEST_TICKET) {
                        // data is the scanned code as a String for tickets and an Integer count
                        // for manual unlocks; any other type makes the cast throw.
                        request.setCode((String) data);
                    } else {
                        request.setManualUnlocks((Integer) data);
                    }
                }
                confirmRequest(request);
                break;
            }

            // abort request: arg1 is the request id; the abort travels as the request itself
            case Constants.MSG_FROM_FRAGMENT_ABORT_REQUEST: {
                VMTargetRequest request = mWhiteList == null ? null : mWhiteList.getVMTargetRequestCache().get(arg1);
                // Only active requests are aborted: abort() is applied to the cached object, then
                // sendRequest saves it and passes it to the validator.
                if (request != null && request.isActive()) {
                    request.abort();
                    sendRequest(request);
                }
                break;
            }
        }
    }

    /**
     * Shows a new request on the status page, which sends it once confirmed (or at once with
     * ACTION_FLAG_NO_CONFIRMATION).
     */
    private void confirmRequest(VMTargetRequest request) {
        // With no request only the toast appears, and the pager is left as it was.
        if (request == null) {
            Toast.makeText(this, R.string.vm_request_not_created, Toast.LENGTH_LONG).show();
        } else {
            // The pager stays on the status page until the back key or a cancel message unlocks
            // it.
            mPager.lock(PAGE_STATUS);
            send(Constants.MSG_TO_FRAGMENT_CONFIRM_REQUEST, 0, request);
        }
    }

    private void sendRequest(VMTargetRequest request) {
        // Without a white list nothing is saved or validated, and the pages get no message.
        if (mWhiteList == null) {
            return;
        }
        // The request is saved and announced before validation, so the pages show it even when the
        // validator refuses it right afterwards; a refusal then saves it again as INTERNAL_ERROR.
        saveRequest(request);
        send(Constants.MSG_TO_FRAGMENT_REQUEST_CHANGED, request.getRequestId(), null);

        TicketValidator validator = mValidator;
        if (validator == null) {
            onRequestFailed(request, Constants.MSG_TO_FRAGMENT_ERR_OFFLINE);
        } else if (!validator.requestValidation(request)) {
            onRequestFailed(request, Constants.MSG_TO_FRAGMENT_ERR_SKIPPED);
        }
    }

    private void requestList(VMTargetRequest request) {
        TicketValidator validator = mValidator;
        // List requests are never saved here; any failure, including a missing request, reaches
        // the pages only as the offline message with arg1 set to 0.
        if (request == null || validator == null || !validator.requestValidation(request)) {
            send(Constants.MSG_TO_FRAGMENT_ERR_OFFLINE, 0, null);
        }
    }

    private void saveRequest(VMTargetRequest request) {
        // The stamp uses AppClock, so the server time offset from onTimeChanged applies to it.
        request.setLastModified(mLastModifiedFormat.format(AppClock.newDate()));
        mWhiteList.saveVMTargetRequest(request);
    }

    /**
     * A request that did not reach the central system ends in INTERNAL_ERROR, so that its target
     * takes new requests; the pages get 7 (offline) or 8 (skipped). List requests are not kept.
     */
    private void onRequestFailed(Ticket ticket, int message) {
        // A plain ticket is not a VM request, so there is nothing to mark.
        if (!(ticket instanceof VMTargetRequest)) {
            return;
        }
        VMTargetRequest request = (VMTargetRequest) ticket;
        // Only the two reader-list actions are left unsaved; every other action, when a white list
        // exists, becomes INTERNAL_ERROR, is saved and announced.
        if (request.getAction() != VMTargetRequest.ACTION_VM_READER_LIST
                && request.getAction() != VMTargetRequest.ACTION_VM_FULL_READER_LIST
                && mWhiteList != null) {
            request.setRequestStatus(VMTargetRequest.RequestStatus.INTERNAL_ERROR);
            saveRequest(request);
            send(Constants.MSG_TO_FRAGMENT_REQUEST_CHANGED, request.getRequestId(), null);
        }
        // The failure message is sent in every case, with the request id as arg1, after
        // REQUEST_CHANGED when the request was saved.
        send(message, request.getRequestId(), null);
    }

    // ---------------------------------------------------------------------------------------------
    // TicketValidator.Callback
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onValidationAccepted(Ticket ticket) {
    }

    @Override
    public void onValidationSkipped(Ticket ticket) {
        // Same failure path as a false return from requestValidation in sendRequest.
        onRequestFailed(ticket, Constants.MSG_TO_FRAGMENT_ERR_SKIPPED);
    }

    /**
     * An online answer means a channel took the request: its progress arrives from the channel.
     */
    @Override
    public void onValidationResponse(ValidatorResponse response) {
        if (!response.isOnline()) {
            onRequestFailed(response.getTicket(), Constants.MSG_TO_FRAGMENT_ERR_OFFLINE);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // VMProviderCallback (called on the channel threads)
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onDataReceived(Provider provider, int channel, int reason, int percent, int idx, int length) {
        // The reason picks the page message. For request changes and reader status, percent is
        // forwarded as arg1, the slot where other REQUEST_CHANGED messages carry the request id;
        // other reasons are ignored.
        switch (reason) {
            case MSG_VM_REQUEST_CHANGED:
                send(Constants.MSG_TO_FRAGMENT_REQUEST_CHANGED, percent, null);
                break;
            case MSG_VM_REQUEST_CLEAR_TARGETS:
            case MSG_VM_REQUEST_UPDATE_TARGETS:
                send(Constants.MSG_TO_FRAGMENT_UPDATE_TARGETS, 0, null);
                break;
            case MSG_VM_REQUEST_CLEAR_READERS:
            case MSG_VM_REQUEST_UPDATE_READERS:
                send(Constants.MSG_TO_FRAGMENT_UPDATE_READERS, 0, null);
                break;
            case MSG_VM_REQUEST_UPDATE_READER_STATUS:
                send(Constants.MSG_TO_FRAGMENT_UPDATE_READER_STATUS, percent, null);
                break;
        }
    }

    @Override
    public void onMessageReceived(Provider provider, int channel, boolean all, int type, String... messages) {
        // All messages are joined with newlines into one string, and type is forwarded as arg1.
        send(Constants.MSG_TO_FRAGMENT_PROVIDER_MESSAGE, type, StringUtils.join("\n", true, messages));
    }

    @Override
    public void onConnectionChanged(Provider provider, int channel, boolean connected, String info) {
        // Called on a channel thread, so the action bar is changed on the UI thread; when
        // disconnected, the vm_offline text replaces info.
        runOnUiThread(() -> {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(connected ? info : getString(R.string.vm_offline));
            }
        });
    }

    @Override
    public void onDeviceNameChanged(Provider provider, int channel, String deviceName) {
        runOnUiThread(() -> setTitle(deviceName));
    }

    @Override
    public void onTimeChanged(Provider provider, int channel, long time) {
        // The reference time is set first, then the resulting gap is saved, which onReady restores
        // on the next start.
        AppClock.setRefTime(time);
        mSharedPreferences.edit().putLong("pref_servertime_gap", AppClock.getGap()).apply();
    }

    /**
     * Applies from the next start of the screen.
     */
    @Override
    public void onLanguageChanged(Provider provider, int channel, String language) {
        mSharedPreferences.edit().putString(Constants.PREF_SETUP_LANGUAGE, language).apply();
    }

    /**
     * Setup sent by the providers is ignored on this screen.
     */
    @Override
    public void onSetupChanged(Provider provider, int channel, boolean manualMode, boolean passageEnabled, boolean queryEnabled,
                               boolean changeDirection, int direction, boolean lightReading, int validColor, boolean timeZone,
                               Long discardTimeout, Integer minLength) {
    }

    /**
     * No file and no white list are asked for from the providers here.
     */
    @Override
    public String needFile(Provider provider, int channel) {
        return null;
    }

    @Override
    public boolean needWhiteList(Provider provider, int channel) {
        return false;
    }

    @Override
    public void onFileReceived(Provider provider, int channel, File file) {
    }

    /**
     * Values the providers read from this device: the app version is real, while battery and
     * connectivity read as 0, charging as false and the direction always as IN.
     */
    @Override
    public AppVersion readVersion(Provider provider) {
        return AppVersion.current(this);
    }

    @Override
    public float readBatteryLevel(Provider provider) {
        return 0;
    }

    @Override
    public float readConnectivityLevel(Provider provider) {
        return 0;
    }

    @Override
    public boolean readBatteryIsCharging(Provider provider) {
        return false;
    }

    @Override
    public int readPassageDirection(Provider provider) {
        return Ticket.PassageDirection.IN;
    }

    // ---------------------------------------------------------------------------------------------
    // Ticket reader
    // ---------------------------------------------------------------------------------------------

    @Override
    protected TicketReader createTicketReader() {
        // Uses NFC, the camera activity and the barcode types enabled in preferences; both beeps
        // stay off unless their preferences are true.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        TicketReader.Builder builder = new TicketReader.Builder()
                .withActivity(this)
                .setTicketReaderType(BuildConfig.TICKET_READER)
                .useNfc()
                .useCameraActivity()
                .enableBarcodes(prefs)
                .setCallback(this);
        if (prefs.getBoolean(Constants.PREF_SOUND_GOOD_READ_ENABLED, false)) {
            builder.beepOnGoodRead();
        }
        if (prefs.getBoolean(Constants.PREF_SOUND_BAD_READ_ENABLED, false)) {
            builder.beepOnBadRead();
        }
        return builder.create();
    }

    /**
     * The code goes to the pages: the action page (or the status page, once its request ended)
     * makes a request of it.
     */
    @Override
    public void onTicketRead(Ticket ticket) {
        // Only the code string is passed on, not the Ticket object.
        send(Constants.MSG_TO_FRAGMENT_TICKET_READ, 0, ticket.getCode());
    }

    @Override
    public void onTicketReadFailure(Ticket ticket, Throwable ex) {
    }

    @Override
    public void onTicketReaderTriggerChanged(boolean trigger, int maker) {
    }

    @Override
    public void onTicketReaderNotAvailable() {
    }

    @Override
    public void onNfcNotAvailable() {
    }

    @Override
    public void onNfcDisabled() {
    }

    @Override
    protected void onNfcCardDecoderCreated(NfcCardDecoder nfcCardDecoder) {
        // Reads the key pre_nfc_uid_reverse, false by default, and hands it to the decoder's
        // setReverseUid.
        nfcCardDecoder.setReverseUid(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pre_nfc_uid_reverse", false));
    }

    @Override
    protected void onTicketReaderCreated(TicketReader ticketReader) {
    }
}
