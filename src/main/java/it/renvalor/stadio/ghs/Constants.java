/*
 * Collects the string and integer keys that the app's Android components share: intent actions and
 * extras, stored preference keys, activity request and result codes, fragment message codes,
 * license-server response codes and barcode symbology settings. Nothing here runs, so the rules
 * live in the values themselves. Codes in one group must stay distinct, and each preference key
 * begins with its group's prefix string. If these keys name saved preferences, renaming one
 * strands whatever was stored under the old spelling. Members declared in GConstants are reachable
 * through Constants as well, because of the inheritance.
 */
package it.renvalor.stadio.ghs;

import android.app.Activity;

import it.renvalor.stadio.guardianlib.GConstants;

/**
 * Declared final, so no class can extend it further; code that needs both sets of constants refers
 * to this class and gets the GConstants members through inheritance.
 */
public final class Constants extends GConstants {

    /**
     * Relative folder paths using "/" as the separator; the valid and notvalid folders sit inside
     * FOLDER_SOUNDS, so moving the parent means editing all three strings.
     */
    public static final String FOLDER_SOUNDS = "appsounds";
    public static final String FOLDER_SOUNDS_VALID = "appsounds/valid";
    public static final String FOLDER_SOUNDS_NOTVALID = "appsounds/notvalid";

    /**
     * Extra names with no package qualifier, unlike the EXTRA_ keys further down; whoever reads
     * them must use exactly these spellings.
     */
    public static final String EXTRA_SCAN_MODE = "EXTRA_SCAN_MODE";
    public static final String EXTRA_TRIG_MODE = "EXTRA_TRIG_MODE";
    public static final String EXTRA_SCAN_AUTOENT = "EXTRA_SCAN_AUTOENT";
    public static final String EXTRA_SCAN_POWER = "EXTRA_SCAN_POWER";
    public static final String EXTRA_SCAN_NOTY_LED = "EXTRA_SCAN_NOTY_LED";
    public static final String EXTRA_SCAN_NOTY_SND = "EXTRA_SCAN_NOTY_SND";

    /**
     * SCAN_STATE is the key, and its value is compared against SCAN_STATE_OK or SCAN_STATE_FAIL
     * below.
     */
    public static final String SCAN_STATE = "SCAN_STATE";

    public static final String SCAN_BARCODE1 = "SCAN_BARCODE1";

    public static final String SCAN_BARCODE_TYPE = "SCAN_BARCODE_TYPE";

    /**
     * The two outcome strings are lower case, so any comparison against them is case-sensitive
     * unless the caller normalises the text first.
     */
    public static final String SCAN_STATE_OK = "ok";
    public static final String SCAN_STATE_FAIL = "fail";

    /**
     * Written in hex like the flags below, but it is a single mode value rather than a bit mask.
     */
    public static final int SCAN_MODE_API = 0x0003;

    /**
     * Auto-enter is an on/off pair encoded as 1 and 0.
     */
    public static final int SCAN_AUTOENT_ON = 0x0001;
    public static final int SCAN_AUTOENT_OFF = 0x0000;

    /**
     * The LED notification uses the same 0/1 encoding as auto-enter, so an int passed under
     * EXTRA_SCAN_NOTY_LED takes one of these two values.
     */
    public static final int SCAN_NOTY_LED_OFF = 0x0000;
    public static final int SCAN_NOTY_LED_ON = 0x0001;

    /**
     * The only trigger mode defined here, with value 1.
     */
    public static final int TRIG_MODE_CONTINUOS = 0x0001;

    public static final String CAMERA_SCANNER_FLASH_ON = "camera_scanner_flash";

    /**
     * Request codes run 1001, then 1002 to 1012 further down. Each one is unique, so a returned
     * result can be matched to the screen that asked for it; a new code must not reuse any of
     * these numbers.
     */
    public static final int REQUEST_SHOW_SETTINGS = 1001;

    //authorization token
    public static final String GS_AUTH_TOKEN = "YOUR_GS_AUTH_TOKEN";

    /**
     * Theme identifiers are plain strings, so a stored theme choice compares equal to one of these
     * three values only when the spelling matches exactly.
     */
    public static final String THEME_DARK = "theme_dark";
    public static final String THEME_LIGHT = "theme_light";
    public static final String THEME_DARK_ALT = "theme_dark_alt";

    /**
     * These continue the 1001 series from REQUEST_SHOW_SETTINGS without gaps up to 1012.
     */
    public static final int REQUEST_EXIT = 1002;
    public static final int REQUEST_CLEAR_HISTORY = 1003;
    public static final int REQUEST_REMOVE_LICENSE = 1004;
    public static final int REQUEST_ENTER_VM_SETTINGS = 1005;
    public static final int REQUEST_ENTER_VM_TARGET_SELECTOR = 1006;
    public static final int REQUEST_MULTIPLE_PERMISSIONS = 1007;
    public static final int REQUEST_INSTALL_APK = 1008;
    public static final int REQUEST_LICENSE_CHOOSE_SLOT = 1009;
    public static final int REQUEST_ENTER_COUNTER_SETTINGS = 1010;
    public static final int REQUEST_IMPORT_WHITELIST_ZIP = 1011;
    public static final int REQUEST_EXPORT_WHITELIST_ZIP = 1012;

    //messaggi da e verso i fragment
    public static final int MSG_FROM_FRAGMENT_SEND_REQUEST = 101;
    /**
     * The value 111 is out of sequence with its neighbours (101 to 110) but is still unique. Codes
     * sent from fragments (101 to 111) never overlap codes sent to fragments (1 to 14), so one
     * handler can tell the direction from the number alone.
     */
    public static final int MSG_FROM_FRAGMENT_ABORT_REQUEST = 111;
    public static final int MSG_FROM_FRAGMENT_CANCEL_OR_HIDE_REQUEST = 102;
    public static final int MSG_FROM_FRAGMENT_SHOW_CAMERA = 103;
    public static final int MSG_FROM_FRAGMENT_GO_BACK = 104;
    public static final int MSG_FROM_FRAGMENT_CLONE_REQUEST = 105;
    public static final int MSG_FROM_FRAGMENT_READ_TARGETS = 106;
    public static final int MSG_FROM_FRAGMENT_READ_READERS = 107;
    public static final int MSG_FROM_FRAGMENT_SHOW_SPECIAL = 108;
    public static final int MSG_FROM_FRAGMENT_CONFIRM_REQUEST_TICKET = 109;
    public static final int MSG_FROM_FRAGMENT_CONFIRM_REQUEST_MANUAL = 110;

    /**
     * Codes sent to fragments are spread over several blocks; together they use 1 to 14 with no
     * duplicates. 2 and 3 are not used, and a new code must avoid every value already taken.
     */
    public static final int MSG_TO_FRAGMENT_UPDATE_TARGETS = 9;
    public static final int MSG_TO_FRAGMENT_UPDATE_READERS = 11;
    public static final int MSG_TO_FRAGMENT_SELECT_TARGET = 14;

    /**
     * Ticket-flow codes 1, 4, 5, 6, 7 and 8 are listed out of numeric order; check the whole 1 to
     * 14 range before adding a value.
     */
    public static final int MSG_TO_FRAGMENT_TICKET_READ = 1;
    public static final int MSG_TO_FRAGMENT_CONFIRM_REQUEST = 6;
    public static final int MSG_TO_FRAGMENT_REQUEST_CHANGED = 4;
    public static final int MSG_TO_FRAGMENT_PROVIDER_MESSAGE = 5;
    public static final int MSG_TO_FRAGMENT_ERR_OFFLINE = 7;
    public static final int MSG_TO_FRAGMENT_ERR_SKIPPED = 8;

    /**
     * CACHE_READY uses 10, the number between UPDATE_TARGETS (9) and UPDATE_READERS (11).
     */
    public static final int MSG_TO_FRAGMENT_CACHE_READY = 10;
    public static final int MSG_TO_FRAGMENT_SELECT_SPECIAL_ACTION = 12;
    public static final int MSG_TO_FRAGMENT_UPDATE_READER_STATUS = 13;

    /**
     * License message codes sit at 10001 to 10003 and 10099, well apart from the fragment ranges,
     * so they cannot collide with any code above.
     */
    public static final int MSG_LIC_ONLINE_RESPONSE = 10099;
    public static final int MSG_LIC_CHECK_ACTIVATION_CODE = 10001;
    public static final int MSG_LIC_SHOW_MANUAL_INSERT = 10002;
    public static final int MSG_LIC_SHOW_REQUEST_ONLINE = 10003;

    //valori di ritorno per la scelta dello slot di licenza
    public static final int RESULT_LICENSE_SLOT_SELECTED = Activity.RESULT_OK;
    /**
     * The slot-choice results reuse the platform values, so they equal Activity.RESULT_OK (-1) and
     * Activity.RESULT_CANCELED (0).
     */
    public static final int RESULT_NO_LICENSE_SLOT_SELECTED = Activity.RESULT_CANCELED;

    //result per richiedere l'aggiornamento
    public static final int RESULT_NEED_REFRESH = Activity.RESULT_FIRST_USER + 2;

    //valori ritorno licensemanager remoto
    public static final int LIC_ONLINE_RESPONSE_UNEXPECTED = 0;
    /**
     * Online response outcomes are 0 to 6 and the error codes below are -1 to -6. Because of the
     * sign, one int can carry either kind: a negative value is always an error and a non-negative
     * value is always a server outcome.
     */
    public static final int LIC_ONLINE_RESPONSE_PENDING = 1;
    public static final int LIC_ONLINE_RESPONSE_NO_LICENSE = 2;
    public static final int LIC_ONLINE_RESPONSE_OK = 3;
    /**
     * MORE_SLOTS (4) sits between OK (3) and OWNER_NOT_VALID (5); code that orders these values
     * numerically must take it into account.
     */
    public static final int LIC_ONLINE_RESPONSE_MORE_SLOTS = 4;
    public static final int LIC_ONLINE_RESPONSE_OWNER_NOT_VALID = 5;
    public static final int LIC_ONLINE_RESPONSE_PENDING_ANOTHER_USER = 6;

    // esiti errori online LM
    public static final int LIC_ONLINE_ERROR_GENERIC = -1;
    /**
     * Errors count down from -1, so the next error code would be -7.
     */
    public static final int LIC_ONLINE_ERROR_OFFLINE = -2;
    public static final int LIC_ONLINE_ERROR_NOT_RESPONDING = -3;
    public static final int LIC_ONLINE_ERROR_UNAUTHORIZED = -4;
    public static final int LIC_ONLINE_ERROR_MALFORMED_URL = -5;
    public static final int LIC_ONLINE_ERROR_TIMEOUT = -6;

    //flag per la richiesta di attivazione online
    public static final int LIC_ONLINE_FLAG_NONE = 0;
    /**
     * These are bit flags meant to be combined with OR. NONE is 0, PREVENT_NOTIFICATION is bit 0
     * (1) and PREVENT_FIRST_SEND is bit 1 (2), so both together give 1 | 2 = 3, and a test such as
     * (flags & LIC_ONLINE_FLAG_PREVENT_FIRST_SEND) != 0 checks one flag.
     */
    public static final int LIC_ONLINE_FLAG_PREVENT_NOTIFICATION = 1;
    /**
     * A new flag must take the next free bit (1 << 2 = 4), not the next integer, or it would
     * overlap the bits already in use.
     */
    public static final int LIC_ONLINE_FLAG_PREVENT_FIRST_SEND = 1 << 1;

    /**
     * The value is a bare host name with no scheme or port.
     */
    public static final String LICENSE_SERVER_DEFAULT = "license-server.example";

    //azioni interne
    public static final String ACTION_CHANGE_LANGUAGE = "it.renvalor.stadio.ghs.CHANGE_LANGUAGE";
    /**
     * Internal action names are qualified with the package name, which keeps them distinct from
     * action strings used by other apps on the device.
     */
    public static final String ACTION_RESTART = "it.renvalor.stadio.ghs.ACTION_RESTART";
    public static final String ACTION_REFRESH_COUNTERS = "it.renvalor.stadio.ghs.ACTION_REFRESH_COUNTERS";
    public static final String ACTION_REMOVE_LICENSE = "it.renvalor.stadio.ghs.ACTION_REMOVE_LICENSE";
    public static final String ACTION_INSTALL_APP = "it.renvalor.stadio.ghs.ACTION_INSTALL_APP";

    //valori lingua
    public static final String LANG_SYSTEM = "system";
    /**
     * Language mode values: "system" follows the device setting, and "custom" pairs with the value
     * stored under PREF_SETUP_LANGUAGE_CUSTOM.
     */
    public static final String LANG_CUSTOM = "custom";

    //azioni per la home
    public static final String ACTION_DEFAULT = "it.renvalor.stadio.ghs.action.DEFAULT";
    /**
     * Home actions share the "it.renvalor.stadio.ghs.action." stem, which sets them apart from the
     * internal actions above that lack the ".action" segment.
     */
    public static final String ACTION_CHECK_LICENSE = "it.renvalor.stadio.ghs.action.CHECK_LICENSE";
    public static final String ACTION_DEVICE_NOT_ALLOWED = "it.renvalor.stadio.ghs.action.DEVICE_NOT_ALLOWED";
    public static final String ACTION_COUNTER = "it.renvalor.stadio.ghs.action.COUNTER";
    public static final String ACTION_MANUAL_INSERT_LICENSE = "it.renvalor.stadio.ghs.action.MANUAL_INSERT_LICENSE";
    public static final String ACTION_CHOOSE_SLOT_LICENSE = "it.renvalor.stadio.ghs.action.CHOOSE_SLOT_LICENSE";
    public static final String ACTION_VIRTUAL_READER = "it.renvalor.stadio.ghs.action.VIRTUAL_READER";
    public static final String ACTION_PERF_TEST = "it.renvalor.stadio.ghs.action.PERF_TEST";

    /**
     * Every PREF_SETUP_ key that follows begins with this prefix, so a startsWith test on it
     * matches all fourteen of them.
     */
    public static final String PREFIX_PREF_SETUP = "pref_setup_";
    public static final String PREF_SETUP_MANUAL_MODE = "pref_setup_manual_mode";
    public static final String PREF_SETUP_VALIDATION_MODE = "pref_setup_validation_mode";
    public static final String PREF_SETUP_DIRECTION = "pref_setup_direction";
    public static final String PREF_SETUP_LANGUAGE = "pref_setup_language";
    public static final String PREF_SETUP_LANGUAGE_CUSTOM = "pref_setup_language_custom";
    public static final String PREF_SETUP_TICKET_DETAIL = "pref_setup_ticket_detail";
    public static final String PREF_SETUP_COLOR = "pref_setup_color";
    public static final String PREF_SETUP_CHANGE_VALIDATION_MODE = "pref_setup_change_validation_mode";
    public static final String PREF_SETUP_CHANGE_DIRECTION = "pref_setup_change_direction";
    public static final String PREF_SETUP_DISCARD_TIMEOUT = "pref_setup_discard_timeout";
    public static final String PREF_SETUP_MIN_LENGTH = "pref_setup_min_length";
    public static final String PREF_SETUP_BARCODE_YEAR = "pref_setup_barcode_year";
    public static final String PREF_SETUP_SINGLECOLOR = "pref_setup_singlecolor";
    public static final String PREF_SETUP_LIGHT_READING = "pref_setup_light_reading";

    /**
     * This prefix covers the five PREF_SOUND_ keys only. The vibrate, counter and double-back exit
     * keys below do not start with "pref_sound_", so a prefix match on it skips them.
     */
    public static final String PREFIX_PREF_SOUND = "pref_sound_";
    public static final String PREF_SOUND_VALID = "pref_sound_valid";
    public static final String PREF_SOUND_NOTVALID = "pref_sound_notvalid";
    public static final String PREF_SOUND_VALIDATION_ENABLED = "pref_sound_validation_enabled";
    public static final String PREF_SOUND_GOOD_READ_ENABLED = "pref_sound_good_read_enabled";
    public static final String PREF_SOUND_BAD_READ_ENABLED = "pref_sound_bad_read_enabled";
    /**
     * Vibration has one key for a valid result and one for an invalid result, matching the two
     * sound keys above.
     */
    public static final String PREF_VIBRATE_VALID = "pref_vibrate_valid";
    public static final String PREF_VIBRATE_NOTVALID = "pref_vibrate_notvalid";
    /**
     * Counter settings share the "pref_counter_" stem, but no prefix constant for that stem is
     * declared here.
     */
    public static final String PREF_COUNTER_ENABLED = "pref_counter_enabled";
    public static final String PREF_COUNTER_USE_VOLUME_BUTTONS = "pref_counter_use_volume_buttons";
    public static final String PREF_COUNTER_USE_CAMERA_BUTTON = "pref_counter_use_camera_button";
    public static final String PREF_COUNTER_USE_DISPLAY = "pref_counter_use_display";
    public static final String PREF_COUNTER_CAPACITY = "pref_counter_capacity";
    public static final String PREF_EXIT_WITH_DOUBLE_BACK = "pref_exit_with_double_back";

    /**
     * These extras are fully qualified with the package name, unlike the short EXTRA_SCAN_ names
     * at the top; sender and receiver must use the same constant.
     */
    public static final String EXTRA_CODE_SCANNER_CODE = "it.renvalor.stadio.ghs.EXTRA_CODE_SCANNER_CODE";
    public static final String EXTRA_CODE_SCANNER_FORMAT = "it.renvalor.stadio.ghs.EXTRA_CODE_SCANNER_FORMAT";
    public static final String EXTRA_CODE_SCANNER_LICENSE = "it.renvalor.stadio.ghs.EXTRA_CODE_SCANNER_LICENSE";
    /**
     * The PIN screen extras cover its icon, title, message, expected PIN and failure-attempt
     * count.
     */
    public static final String EXTRA_PIN_ICON = "it.renvalor.stadio.ghs.EXTRA_PIN_ICON";
    public static final String EXTRA_PIN_TITLE = "it.renvalor.stadio.ghs.EXTRA_PIN_TITLE";
    public static final String EXTRA_PIN_MESSAGE = "it.renvalor.stadio.ghs.EXTRA_PIN_MESSAGE";
    public static final String EXTRA_PIN_PIN = "it.renvalor.stadio.ghs.EXTRA_PIN_PIN";
    public static final String EXTRA_PIN_FAILURE_ATTEMPTS = "it.renvalor.stadio.ghs.EXTRA_PIN_FAILURE_ATTEMPTS";
    /**
     * EXTRA_LICENSE_SLOTS_JSON is named for a JSON payload passed as a string; EXTRA_LICENSE_SLOT
     * carries the chosen slot.
     */
    public static final String EXTRA_LICENSE_SLOT = "it.renvalor.stadio.ghs.EXTRA_LICENSE_SLOT";
    public static final String EXTRA_LICENSE_SLOTS_JSON = "it.renvalor.stadio.ghs.EXTRA_LICENSE_SLOTS_JSON";
    public static final String EXTRA_LICENSE_AUTO_CHECK = "it.renvalor.stadio.ghs.EXTRA_LICENSE_AUTO_CHECK";
    public static final String EXTRA_CAMERA_TITLE = "it.renvalor.stadio.ghs.EXTRA_CAMERA_TITLE";
    public static final String EXTRA_VM_TARGET_ID = "it.renvalor.stadio.ghs.EXTRA_VM_TARGET_ID";
    /**
     * Counter extras fall into total, read, query, validation, manual and upload counts, each a
     * separate key. A receiver reading one it was not sent gets the default it passes to the
     * getter.
     */
    public static final String EXTRA_TOTAL_TICKET_COUNT = "it.renvalor.stadio.ghs.EXTRA_TOTAL_TICKET_COUNT";
    public static final String EXTRA_TICKET_READ_COUNT = "it.renvalor.stadio.ghs.EXTRA_TICKET_READ_COUNT";
    public static final String EXTRA_TICKET_QUERY_COUNT = "it.renvalor.stadio.ghs.EXTRA_TICKET_QUERY_COUNT";
    public static final String EXTRA_TICKET_VALIDATION_COUNT = "it.renvalor.stadio.ghs.EXTRA_TICKET_VALIDATION_COUNT";
    public static final String EXTRA_MANUAL_PASSED_TICKET_COUNT = "it.renvalor.stadio.ghs.EXTRA_MANUAL_PASSED_TICKET_COUNT";
    public static final String EXTRA_TICKET_ONLINE_VALIDATION_VALID_COUNT = "it.renvalor.stadio.ghs.EXTRA_TICKET_ONLINE_VALIDATION_VALID_COUNT";
    public static final String EXTRA_TICKET_OFFLINE_VALIDATION_VALID_COUNT = "it.renvalor.stadio.ghs.EXTRA_TICKET_OFFLINE_VALIDATION_VALID_COUNT";
    public static final String EXTRA_TICKET_VALIDATION_VALID_COUNT = "it.renvalor.stadio.ghs.EXTRA_TICKET_VALIDATION_VALID_COUNT";
    public static final String EXTRA_TICKET_QUERY_VALID_COUNT = "it.renvalor.stadio.ghs.EXTRA_TICKET_QUERY_VALID_COUNT";
    public static final String EXTRA_TICKET_TO_UPLOAD_COUNT = "it.renvalor.stadio.ghs.EXTRA_TICKET_TO_UPLOAD_COUNT";
    public static final String EXTRA_TICKET_READ_SUCCESSFUL_COUNT = "it.renvalor.stadio.ghs.EXTRA_TICKET_READ_SUCCESSFUL_COUNT";
    public static final String EXTRA_PASSED_TICKET_COUNT = "it.renvalor.stadio.ghs.EXTRA_PASSED_TICKET_COUNT";

    /**
     * Keys that begin "pref_vm_" form their own group. No prefix constant is declared for it,
     * unlike the setup, sound, demo, connection and barcode groups.
     */
    public static final String PREF_VM_LAST_ACTION = "pref_vm_last_action";
    public static final String PREF_VM_LAST_TARGET_ID = "pref_vm_last_target_id";

    /**
     * History filters save the chosen target and status under separate keys.
     */
    public static final String PREF_VM_HISTORY_FILTER_TARGET = "pref_vm_history_filter_target";
    public static final String PREF_VM_HISTORY_FILTER_STATUS = "pref_vm_history_filter_status";
    public static final String PREF_VM_ENABLED = "pref_vm_enabled";
    public static final String PREF_VM_READER_LIST = "pref_vm_reader_list";
    public static final String PREF_VM_LAST_MANUAL_UNLOCKS = "pref_vm_last_manual_unlocks";
    public static final String PREF_VM_LAST_USED_TARGET_IDS = "pref_vm_last_used_target_ids";
    /**
     * The license keys share the "pref_lic_license_" stem and hold the organisation, owner, first
     * name, last name and server.
     */
    public static final String PREF_SCADINT_ENABLED = "pref_scadint_enabled";
    public static final String PREF_LIC_LICENSE_ORGANIZATION = "pref_lic_license_organization";
    public static final String PREF_LIC_LICENSE_OWNER = "pref_lic_license_owner";
    public static final String PREF_LIC_LICENSE_FIRSTNAME = "pref_lic_license_firstname";
    public static final String PREF_LIC_LICENSE_LASTNAME = "pref_lic_license_lastname";
    public static final String PREF_LIC_LICENSE_SERVER = "pref_lic_license_server";

    /**
     * A single key stores the PIN value.
     */
    public static final String PREF_PIN = "pref_pin";
    /**
     * Statistics keys cover every combination of online or offline, validation or query, valid or
     * not valid, and in or out: 2 × 2 × 2 × 2 = 16 keys across this block and the two below.
     */
    public static final String PREF_STATS_TICKET_ONLINE_VALIDATION_VALID_IN_COUNT = "pref_stats_ticket_online_validation_valid_in_count";
    public static final String PREF_STATS_TICKET_ONLINE_VALIDATION_NOTVALID_IN_COUNT = "pref_stats_ticket_online_validation_notvalid_in_count";
    public static final String PREF_STATS_TICKET_ONLINE_QUERY_VALID_IN_COUNT = "pref_stats_ticket_online_query_valid_in_count";
    public static final String PREF_STATS_TICKET_ONLINE_QUERY_NOTVALID_IN_COUNT = "pref_stats_ticket_online_query_notvalid_in_count";

    /**
     * This block has the offline counterparts of the four online "in" counters above.
     */
    public static final String PREF_STATS_TICKET_OFFLINE_VALIDATION_VALID_IN_COUNT = "pref_stats_ticket_offline_validation_valid_in_count";
    public static final String PREF_STATS_TICKET_OFFLINE_VALIDATION_NOTVALID_IN_COUNT = "pref_stats_ticket_offline_validation_notvalid_in_count";
    public static final String PREF_STATS_TICKET_OFFLINE_QUERY_VALID_IN_COUNT = "pref_stats_ticket_offline_query_valid_in_count";
    public static final String PREF_STATS_TICKET_OFFLINE_QUERY_NOTVALID_IN_COUNT = "pref_stats_ticket_offline_query_notvalid_in_count";

    /**
     * The eight "out" counters mirror the eight "in" counters, online first and then offline.
     */
    public static final String PREF_STATS_TICKET_ONLINE_VALIDATION_VALID_OUT_COUNT = "pref_stats_ticket_online_validation_valid_out_count";
    public static final String PREF_STATS_TICKET_ONLINE_VALIDATION_NOTVALID_OUT_COUNT = "pref_stats_ticket_online_validation_notvalid_out_count";
    public static final String PREF_STATS_TICKET_ONLINE_QUERY_VALID_OUT_COUNT = "pref_stats_ticket_online_query_valid_out_count";
    public static final String PREF_STATS_TICKET_ONLINE_QUERY_NOTVALID_OUT_COUNT = "pref_stats_ticket_online_query_notvalid_out_count";
    public static final String PREF_STATS_TICKET_OFFLINE_VALIDATION_VALID_OUT_COUNT = "pref_stats_ticket_offline_validation_valid_out_count";
    public static final String PREF_STATS_TICKET_OFFLINE_VALIDATION_NOTVALID_OUT_COUNT = "pref_stats_ticket_offline_validation_notvalid_out_count";
    public static final String PREF_STATS_TICKET_OFFLINE_QUERY_VALID_OUT_COUNT = "pref_stats_ticket_offline_query_valid_out_count";
    public static final String PREF_STATS_TICKET_OFFLINE_QUERY_NOTVALID_OUT_COUNT = "pref_stats_ticket_offline_query_notvalid_out_count";
    /**
     * Read success and read failure are counted separately from the validation and query outcomes.
     */
    public static final String PREF_STATS_TICKET_READ_FAILURE_COUNT = "pref_stats_ticket_read_failure_count";
    public static final String PREF_STATS_TICKET_READ_SUCCESSFUL_COUNT = "pref_stats_ticket_read_successful_count";
    /**
     * A single key stores the clock gap with the server, apart from the statistics counters.
     */
    public static final String PREF_SERVERTIME_GAP = "pref_servertime_gap";


    /**
     * The PREF_REQUEST_ keys share the "pref_request_" stem and name clearing the clock gap,
     * clearing statistics, updating the app, and updating or clearing the whitelist.
     */
    public static final String PREF_REQUEST_CLOCKGAP_CLEAR = "pref_request_clockgap_clear";
    public static final String PREF_REQUEST_STATS_CLEAR = "pref_request_stats_clear";
    public static final String PREF_REQUEST_APP_UPDATE = "pref_request_app_update";
    public static final String PREF_REQUEST_WHITELIST_UPDATE = "pref_request_whitelist_update";
    public static final String PREF_REQUEST_WHITELIST_CLEAR = "pref_request_whitelist_clear";


    /**
     * Every demo key starts with "pref_demo_", the value of PREFIX_PREF_DEMO below, including
     * PREF_DEMO_MODE itself.
     */
    public static final String PREF_DEMO_MODE = "pref_demo_mode";
    public static final String PREF_DEMO_BARCODE_TRIGGER_TIMES = "pref_demo_barcode_trigger_times";
    public static final String PREF_DEMO_BARCODE_TRIGGER_ONFAILURE = "pref_demo_barcode_trigger_onfailure";
    public static final String PREF_DEMO_BARCODE_TRIGGER_INTERVAL = "pref_demo_barcode_trigger_interval";
    public static final String PREF_DEMO_BARCODE_FACTORY_MODE = "pref_demo_barcode_factory_mode";
    public static final String PREF_DEMO_BARCODE_RESET_STATS = "pref_demo_barcode_reset_stats";

    /**
     * The prefix is declared after the keys it covers; a new demo key must still begin with
     * "pref_demo_" for a prefix match to find it.
     */
    public static final String PREFIX_PREF_DEMO = "pref_demo_";
    /**
     * Factory modes are the contiguous values 0 to 4, with 0 as the default. A stored value
     * outside 0 to 4 matches none of these constants.
     */
    public static final int DEMO_BARCODE_FACTORY_MODE_DEFAULT = 0;
    public static final int DEMO_BARCODE_FACTORY_MODE_RANDOM = 1;
    public static final int DEMO_BARCODE_FACTORY_MODE_PROGRESSIVE = 2;
    public static final int DEMO_BARCODE_FACTORY_MODE_WHITELIST = 3;
    public static final int DEMO_BARCODE_FACTORY_MODE_WHITELIST_RANDOM = 4;

    /**
     * Reader identifiers are upper-case strings, so comparisons against them are exact and
     * case-sensitive.
     */
    public static final String TICKET_READER_HONEYWELL = "HONEYWELL";
    public static final String TICKET_READER_POINTMOBILE = "POINTMOBILE";
    public static final String TICKET_READER_NEWLAND = "NEWLAND";
    /**
     * The whitelist backup is a single file name with a .zip extension, paired with
     * REQUEST_IMPORT_WHITELIST_ZIP and REQUEST_EXPORT_WHITELIST_ZIP.
     */
    public static final String WHITE_LIST_BACKUP_FILE_NAME_ZIP = "wlist_bck.zip";

    /**
     * Unlike the package-qualified actions above, these two strings are not qualified with this
     * app's package.
     */
    public static final String ACTION_BAR_SCANCFG = "ACTION_BAR_SCANCFG";
    /**
     * An action string in a namespace other than this app's package.
     */
    public static final String NLSCAN_ACTION_SCANNER_RESULT = "nlscan.action.SCANNER_RESULT";

    /**
     * GS_PAR_ values are short lower-case parameter names; each must match its counterpart
     * exactly, so they should not be renamed.
     */
    public static final String GS_PAR_SLOT = "slot";
    public static final String GS_PAR_ACTIVATION_NOTE = "activation_note";
    public static final String GS_PAR_NAME = "name";
    public static final String GS_PAR_OWNER = "owner";
    public static final String GS_PAR_PRODUCT = "product";
    public static final String GS_PAR_ORGANIZATION = "organization";
    public static final String GS_PAR_MODEL = "model";
    public static final String GS_PAR_VERSION = "version";
    public static final String GS_PAR_PRODUCT_KEY = "product_key";
    public static final String GS_PAR_SURNAME = "surname";

    //prefissi chiavi per impostazioni
    public static final String PREFIX_PREF_CONNECTION = "pref_ca_";
    /**
     * Every PREF_CA_ key below starts with "pref_ca_" and every PREF_BARCODE_ key starts with
     * "pref_barcode_", so these two prefixes select the connection group and the barcode group.
     */
    public static final String PREFIX_PREF_BARCODE = "pref_barcode_";

    /**
     * The charset key starts with "pref_connection_", not "pref_ca_".
     */
    public static final String PREF_CONNECTION_CHARSET = "pref_connection_charset";

    /**
     * Primary and backup endpoints each take a host name key and a port key; the backup keys end
     * in "_backup".
     */
    public static final String PREF_CA_PORT_PRIMARY = "pref_ca_port";
    public static final String PREF_CA_HOSTNAME_PRIMARY = "pref_ca_hostname_primary";

    public static final String PREF_CA_PORT_BACKUP = "pref_ca_port_backup";
    public static final String PREF_CA_HOSTNAME_BACKUP = "pref_ca_hostname_backup";

    public static final String PREF_CA_PORT = "pref_ca_port";

    /**
     * These keys cover whether the backup connection is used, the connection timeout, the retry
     * count and the validation timeout.
     */
    public static final String PREF_CA_CONNECTION_BACKUP_ENABLED = "pref_ca_connection_backup_enabled";
    public static final String PREF_CA_CONNECTION_TIMEOUT = "pref_ca_connection_timeout";
    public static final String PREF_CA_CONNECTION_RETRY = "pref_ca_connection_retry";
    public static final String PREF_CA_VALIDATION_TIMEOUT = "pref_ca_validation_timeout";

    /**
     * The device id, connection key and caller mode belong to the "pref_ca_" group as well.
     */
    public static final String PREF_CA_DEVICE_ID = "pref_ca_device_id";
    public static final String PREF_CA_CONNECTION_KEY = "pref_ca_connection_key";
    public static final String PREF_CA_CONNECTION_CALLER_MODE = "pref_ca_connection_caller_mode";

    /**
     * The device name key begins with "pref_device_" and is outside every prefix group in this
     * class.
     */
    public static final String PREF_DEVICE_NAME = "pref_device_name";

    //barcode enabled
    public static final String PREF_BARCODE_AZTEC="pref_barcode_AZTEC";
    /**
     * Each symbology key is "pref_barcode_" followed by an upper-case symbology token, for example
     * "pref_barcode_" + "QR" gives PREF_BARCODE_QR. Keeping that pattern keeps a new symbology
     * inside the barcode prefix group.
     */
    public static final String PREF_BARCODE_C128_ISBT = "pref_barcode_C128_ISBT";
    public static final String PREF_BARCODE_CODABAR="pref_barcode_CODABAR";
    public static final String PREF_BARCODE_CODABAR_CONCAT="pref_barcode_CODABAR_CONCAT";
    public static final String PREF_BARCODE_CODABLOCK_A = "pref_barcode_CODABLOCK_A";
    public static final String PREF_BARCODE_CODABLOCK_F = "pref_barcode_CODABLOCK_F";
    public static final String PREF_BARCODE_CODE11="pref_barcode_CODE11";
    public static final String PREF_BARCODE_CODE128="pref_barcode_CODE128";
    public static final String PREF_BARCODE_CODE39="pref_barcode_CODE39";
    public static final String PREF_BARCODE_CODE39_BASE32="pref_barcode_CODE39_BASE32";
    public static final String PREF_BARCODE_CODE39_FULL_ASCII="pref_barcode_CODE39_FULL_ASCII";
    public static final String PREF_BARCODE_CODE93="pref_barcode_CODE93";
    public static final String PREF_BARCODE_COMPOSITE="pref_barcode_COMPOSITE";
    public static final String PREF_BARCODE_DATAMATRIX="pref_barcode_DATAMATRIX";
    public static final String PREF_BARCODE_EAN13 = "pref_barcode_EAN13";
    public static final String PREF_BARCODE_EAN8="pref_barcode_EAN8";
    public static final String PREF_BARCODE_GS1_128="pref_barcode_GS1_128";
    public static final String PREF_BARCODE_HANXIN = "pref_barcode_HANXIN";
    public static final String PREF_BARCODE_HK25 = "pref_barcode_HK25";
    public static final String PREF_BARCODE_I25 = "pref_barcode_I25";
    public static final String PREF_BARCODE_IATA25 = "pref_barcode_IATA25";
    public static final String PREF_BARCODE_KOREA_POST = "pref_barcode_KOREA_POST";
    public static final String PREF_BARCODE_M25 = "pref_barcode_M25";
    public static final String PREF_BARCODE_MAXICODE = "pref_barcode_MAXICODE";
    public static final String PREF_BARCODE_MICROPDF = "pref_barcode_MICROPDF";
    public static final String PREF_BARCODE_MSI = "pref_barcode_MSI";
    public static final String PREF_BARCODE_PDF417="pref_barcode_PDF417";
    public static final String PREF_BARCODE_QR="pref_barcode_QR";
    public static final String PREF_BARCODE_RSS_14 = "pref_barcode_RSS_14";
    public static final String PREF_BARCODE_RSS_EXPANDED = "pref_barcode_RSS_EXPANDED";
    public static final String PREF_BARCODE_RSS_LIMITED = "pref_barcode_RSS_LIMITED";
    public static final String PREF_BARCODE_S25 = "pref_barcode_S25";
    public static final String PREF_BARCODE_TELEPEN = "pref_barcode_TELEPEN";
    public static final String PREF_BARCODE_TLC39 = "pref_barcode_TLC39";
    public static final String PREF_BARCODE_TRIOPTIC = "pref_barcode_TRIOPTIC";
    public static final String PREF_BARCODE_UPCA="pref_barcode_UPCA";
    public static final String PREF_BARCODE_UPCE0="pref_barcode_UPCE0";
    public static final String PREF_BARCODE_UPCE1 = "pref_barcode_UPCE1";
    /**
     * Check-digit keys add a "_CHECK_DIGIT_TRANSMIT_ENABLED" suffix to the symbology token, so
     * they too start with "pref_barcode_".
     */
    public static final String PREF_BARCODE_EAN13_CHECK_DIGIT_TRANSMIT_ENABLED = "pref_barcode_EAN13_CHECK_DIGIT_TRANSMIT_ENABLED";
    public static final String PREF_BARCODE_EAN8_CHECK_DIGIT_TRANSMIT_ENABLED = "pref_barcode_EAN8_CHECK_DIGIT_TRANSMIT_ENABLED";
    /**
     * Addenda keys come in 2-character and 5-character pairs for EAN13, EAN8, UPCA and UPCE,
     * giving 8 keys in all.
     */
    public static final String PREF_BARCODE_EAN13_2CHAR_ADDENDA = "pref_barcode_EAN13_2CHAR_ADDENDA";
    public static final String PREF_BARCODE_EAN13_5CHAR_ADDENDA = "pref_barcode_EAN13_5CHAR_ADDENDA";
    public static final String PREF_BARCODE_EAN8_2CHAR_ADDENDA = "pref_barcode_EAN8_2CHAR_ADDENDA";
    public static final String PREF_BARCODE_EAN8_5CHAR_ADDENDA = "pref_barcode_EAN8_5CHAR_ADDENDA";
    public static final String PREF_BARCODE_UPCA_2CHAR_ADDENDA = "pref_barcode_UPCA_2CHAR_ADDENDA";
    public static final String PREF_BARCODE_UPCA_5CHAR_ADDENDA = "pref_barcode_UPCA_5CHAR_ADDENDA";
    public static final String PREF_BARCODE_UPCE_2CHAR_ADDENDA = "pref_barcode_UPCE_2CHAR_ADDENDA";
    public static final String PREF_BARCODE_UPCE_5CHAR_ADDENDA = "pref_barcode_UPCE_5CHAR_ADDENDA";
    public static final String PREF_NFC_UID_REVERSE = "pre_nfc_uid_reverse";
    /**
     * A single key for the requirements version.
     */
    public static final String PREF_REQUIREMENTS_VER = "pref_requirements_ver";
}
