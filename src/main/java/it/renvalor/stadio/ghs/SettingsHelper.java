/*
 * Converts the app's settings between SharedPreferences and a compact JSON object, and wraps that
 * JSON in a one-line text tag that also carries a schema version and a group bitmask. toJSON reads
 * the preferences of the selected groups and stores each one under a short numeric key. formatZHGS
 * puts the current version and the mask in front of the JSON text, and ZHGSFormatMatcher splits
 * such a tag back into version, mask and JSON. fromJSON writes the selected groups back through
 * one editor that is applied at the end, and reads the keys added in schema 9 only when the given
 * version is at least 9. Both directions must pair the same numeric key with the same preference
 * name and value type, or a round trip moves a value to the wrong setting or fails.
 */
package it.renvalor.stadio.ghs;

import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, so the class is used without creating an
 * instance.
 */
public class SettingsHelper {

    // ZGHS FORMAT v2

    //    formato "//ZGHSv_g_={...}", dove il carattere dopo la lettera indica:
    //      v -> versione schema impostazioni
    //      g -> gruppo impostazioni (somma dei gruppi):
    //              1: tutto ciò che sta dentro il gruppo <generali>
    //              2: tutto ciò che sta dentro il gruppo <connessione_ca>
    //              4: tutto ciò che sta dentro il gruppo <suoni_lettura>
    //              8: tutto ciò che sta dentro il gruppo <lettura_barcode>
    //             16: server licenza
    //       il "carattere=" e' sempre uguale
    //       ES "//ZGHSv1g1={...}" ciò che sta tra le parentesi sono i settings di <generali>
    //          "//ZGHSv1g3={...}" ciò che sta tra le parentesi sono i settings di <generali><e><connessione_ca>

    public static final int GROUP_GENERAL = 1;
    /**
     * Each group value is a distinct power of two, so a sum of groups equals their bitwise OR, and
     * each group is tested with (iGroup & flag) == flag. For example, 3 = 1 + 2 selects general
     * and connection, 31 selects all five, and -1 has every bit set, so it also selects all five.
     */
    public static final int GROUP_CONNECTION = 2;
    public static final int GROUP_NOTIFICATION = 4;
    public static final int GROUP_BARCODE = 8;
    public static final int GROUP_LICENSE = 16;

    /**
     * The three %s slots are filled in order with version, group mask and JSON text; version 9,
     * mask 3 and {"20":0} give //ZGHSv9g3={"20":0}.
     */
    private static final String mZGHSFormat = "//ZGHSv%sg%s=%s";
    /**
     * Anchored at both ends, so the whole string must be the tag. Group 1 holds the version
     * digits, group 2 the mask digits, and group 3 the text from the first { to the last }.
     * Without DOTALL, . does not match line terminators, so JSON spread over several lines does
     * not match; the single-line output of JSONObject.toString() does.
     */
    private static final Pattern mZGHSFormatPattern = Pattern.compile("^//ZGHSv(\\d+)g(\\d+)=(\\{.*\\})$");
    /**
     * Stamped into every tag by formatZHGS. fromJSON compares its version argument with 9 to
     * decide whether to read the keys that only schema 9 carries.
     */
    public static final int SETTINGS_VERSION = 9;

    /**
     * Returns a matcher that has not been run yet. The caller must call matches() or find() and
     * check the result before reading group(1) to group(3); otherwise group() throws
     * IllegalStateException.
     */
    public static Matcher ZHGSFormatMatcher(String stringToBeProcessed) {
        return mZGHSFormatPattern.matcher(stringToBeProcessed);
    }

    /**
     * Always writes SETTINGS_VERSION, whatever version the JSON came from, and inserts the JSON
     * text unchanged. The mask in the tag matches the content only when the caller passes the same
     * iGroup that was given to toJSON.
     */
    public static String formatZHGS(int iGroup, String stringToBeProcessed) {
        return String.format(mZGHSFormat, SETTINGS_VERSION, iGroup, stringToBeProcessed);
    }


    // Servertime
    private static final String MIN_SERVERTIME_GAP = "1";

    // NFC UID REVERSE
    private static final String MIN_NFC_UID_REVERSE = "2";

    // SETUP
    private static final String MIN_SETUP_MANUAL_MODE = "3";
    /**
     * Like every MIN_ constant, this is a JSON member name that stands in for a preference name.
     * The numbers are not declared in order. If two settings shared a number, the later put in
     * toJSON would overwrite the earlier value.
     */
    private static final String MIN_SETUP_CHANGE_VALIDATION_MODE = "4";
    private static final String MIN_SETUP_VALIDATION_MODE = "5";
    private static final String MIN_SETUP_CHANGE_DIRECTION = "6";
    private static final String MIN_SETUP_DIRECTION = "7";
    private static final String MIN_SETUP_BARCODE_YEAR = "8";
    private static final String MIN_SETUP_TICKET_DETAIL = "9";
    private static final String MIN_SETUP_SINGLECOLOR = "10";
    private static final String MIN_SETUP_COLOR = "11";
    private static final String MIN_SETUP_LANGUAGE = "12";
    private static final String MIN_SETUP_LANGUAGE_CUSTOM = "13";
    /**
     * Keys 82, 85 and 86 belong to the general group. toJSON always writes them, but fromJSON
     * reads them only when version >= 9.
     */
    private static final String MIN_SETUP_LIGHT_READING = "82";
    private static final String MIN_SETUP_MIN_LENGTH = "85";
    private static final String MIN_SETUP_DISCARD_TIMEOUT = "86";

    // DEMO
    private static final String MIN_DEMO_MODE = "14";
    /**
     * The demo keys are exported and imported under GROUP_GENERAL; they have no group of their
     * own.
     */
    private static final String MIN_DEMO_BARCODE_TRIGGER_INTERVAL = "15";
    private static final String MIN_DEMO_BARCODE_TRIGGER_TIMES = "16";
    private static final String MIN_DEMO_BARCODE_TRIGGER_ONFAILURE = "17";
    private static final String MIN_DEMO_BARCODE_FACTORY_MODE = "18";
    private static final String MIN_DEMO_BARCODE_RESET_STATS = "19";

    // CA CONNESSIONE
    private static final String MIN_CA_PORT = "20";
    /**
     * Keys 21, 26 and 29 hold text. toJSON leaves them out when the preference is unset, and
     * fromJSON then clears that preference.
     */
    private static final String MIN_CA_CONNECTION_KEY = "21";
    private static final String MIN_CA_VALIDATION_TIMEOUT = "22";
    private static final String MIN_CA_CONNECTION_CALLER_MODE = "23";
    private static final String MIN_CA_CONNECTION_TIMEOUT = "24";
    private static final String MIN_CA_CONNECTION_RETRY = "25";
    private static final String MIN_CA_HOSTNAME_PRIMARY = "26";
    private static final String MIN_CA_PORT_PRIMARY = "27";
    private static final String MIN_CA_CONNECTION_BACKUP_ENABLED = "28";
    private static final String MIN_CA_HOSTNAME_BACKUP = "29";
    private static final String MIN_CA_PORT_BACKUP = "30";

    // SUONO - VIBRATE
    private static final String MIN_VIBRATE_VALID = "83";
    /**
     * The vibrate keys belong to the notification group and are read back only from schema 9
     * payloads.
     */
    private static final String MIN_VIBRATE_NOTVALID = "84";

    // SUONO
    private static final String MIN_SOUND_VALIDATION_ENABLED = "31";
    private static final String MIN_SOUND_VALID = "32";
    private static final String MIN_SOUND_NOTVALID = "33";
    private static final String MIN_SOUND_GOOD_READ_ENABLED = "34";
    private static final String MIN_SOUND_BAD_READ_ENABLED = "35";

    /**
     * Key 89 is handled only under GROUP_LICENSE (16), even though it is declared between the
     * sound and barcode keys.
     */
    private static final String MIN_LIC_LICENSE_SERVER = "89";

    // BARCODE
    private static final String MIN_BARCODE_CODABAR = "36";
    private static final String MIN_BARCODE_CODE39 = "37";
    private static final String MIN_BARCODE_UPCA = "38";
    private static final String MIN_BARCODE_EAN13 = "39";
    /**
     * Keys 87 and 88 sit in the barcode group. fromJSON reads them with no version check, so any
     * payload that selects the barcode group must contain them.
     */
    private static final String MIN_BARCODE_EAN13_CHECK_DIGIT_TRANSMIT_ENABLED = "87";
    private static final String MIN_BARCODE_CODE128 = "40";
    private static final String MIN_BARCODE_I25 = "41";
    private static final String MIN_BARCODE_AZTEC = "42";
    private static final String MIN_BARCODE_DATAMATRIX = "43";
    private static final String MIN_BARCODE_GS1_128 = "44";
    private static final String MIN_BARCODE_CODE93 = "45";
    private static final String MIN_BARCODE_EAN8 = "46";
    private static final String MIN_BARCODE_EAN8_CHECK_DIGIT_TRANSMIT_ENABLED = "88";
    private static final String MIN_BARCODE_CODE39_FULL_ASCII = "47";
    private static final String MIN_BARCODE_TLC39 = "48";
    private static final String MIN_BARCODE_PDF417 = "49";
    private static final String MIN_BARCODE_M25 = "50";
    private static final String MIN_BARCODE_IATA25 = "51";
    private static final String MIN_BARCODE_EAN13_2CHAR_ADDENDA = "52";
    private static final String MIN_BARCODE_UPCE_5CHAR_ADDENDA = "53";
    private static final String MIN_BARCODE_S25 = "54";
    private static final String MIN_BARCODE_COMPOSITE = "55";
    private static final String MIN_BARCODE_EAN13_5CHAR_ADDENDA = "56";
    private static final String MIN_BARCODE_EAN8_5CHAR_ADDENDA = "57";
    private static final String MIN_BARCODE_UPCE_2CHAR_ADDENDA = "58";
    private static final String MIN_BARCODE_MAXICODE = "59";
    private static final String MIN_BARCODE_KOREA_POST = "60";
    private static final String MIN_BARCODE_EAN8_2CHAR_ADDENDA = "61";
    private static final String MIN_BARCODE_CODABAR_CONCAT = "62";
    private static final String MIN_BARCODE_CODABLOCK_A = "63";
    private static final String MIN_BARCODE_HANXIN = "64";
    private static final String MIN_BARCODE_CODE39_BASE32 = "65";
    private static final String MIN_BARCODE_UPCA_5CHAR_ADDENDA = "66";
    private static final String MIN_BARCODE_CODABLOCK_F = "67";
    private static final String MIN_BARCODE_CODE11 = "68";
    private static final String MIN_BARCODE_MSI = "69";
    private static final String MIN_BARCODE_HK25 = "70";
    private static final String MIN_BARCODE_RSS_EXPANDED = "71";
    private static final String MIN_BARCODE_RSS_LIMITED = "72";
    private static final String MIN_BARCODE_TELEPEN = "73";
    private static final String MIN_BARCODE_UPCE1 = "74";
    private static final String MIN_BARCODE_TRIOPTIC = "75";
    private static final String MIN_BARCODE_UPCA_2CHAR_ADDENDA = "76";
    private static final String MIN_BARCODE_MICROPDF = "77";
    private static final String MIN_BARCODE_C128_ISBT = "78";
    private static final String MIN_BARCODE_UPCE0 = "79";
    private static final String MIN_BARCODE_RSS_14 = "80";
    private static final String MIN_BARCODE_QR = "81";

    /**
     * Builds one member per preference of each selected group, and unselected groups add nothing,
     * so iGroup 0 yields {}. An unset preference is exported with the getter's default: false or 0
     * in most cases, but true for light reading, 6 for the trigger interval, and a fixed server
     * name for the license key. SharedPreferences getters throw ClassCastException when a
     * preference is stored under a different type than the one read here.
     */
    public static JSONObject toJSON(SharedPreferences settings, int iGroup) throws JSONException {
        JSONObject data = new JSONObject();

        // Example with iGroup 5 (1 | 4): 5 & 1 = 1, so this group is exported; 5 & 2 = 0, so the
        // connection block below is skipped.
        if ((iGroup & GROUP_GENERAL) == GROUP_GENERAL) {

            // PREFERENZE GENERALI

            data.put(MIN_SERVERTIME_GAP, settings.getLong("pref_servertime_gap", 0));

            // This preference name has the prefix pre_ instead of pref_. fromJSON uses the same
            // string, so the round trip matches; changing it in only one place would split them.
            data.put(MIN_NFC_UID_REVERSE, settings.getBoolean("pre_nfc_uid_reverse", false));

            data.put(MIN_SETUP_MANUAL_MODE, settings.getBoolean("pref_setup_manual_mode", false));
            data.put(MIN_SETUP_CHANGE_VALIDATION_MODE, settings.getBoolean("pref_setup_change_validation_mode", false));
            // Int preferences are stored as JSON numbers. fromJSON reads them back with getInt, so
            // their stored type must stay int.
            data.put(MIN_SETUP_VALIDATION_MODE, settings.getInt("pref_setup_validation_mode", 0));
            data.put(MIN_SETUP_CHANGE_DIRECTION, settings.getBoolean("pref_setup_change_direction", false));
            data.put(MIN_SETUP_DIRECTION, settings.getInt("pref_setup_direction", 0));
            data.put(MIN_SETUP_BARCODE_YEAR, settings.getBoolean("pref_setup_barcode_year", false));
            data.put(MIN_SETUP_TICKET_DETAIL, settings.getBoolean("pref_setup_ticket_detail", false));
            data.put(MIN_SETUP_SINGLECOLOR, settings.getBoolean("pref_setup_singlecolor", false));
            data.put(MIN_SETUP_COLOR, settings.getInt("pref_setup_color", 0));
            // With a null default, an unset language makes JSONObject.put receive null. For
            // org.json, that removes the mapping, so key 12 is absent from the output rather than
            // holding a JSON null.
            data.put(MIN_SETUP_LANGUAGE, settings.getString("pref_setup_language", null));
            data.put(MIN_SETUP_LANGUAGE_CUSTOM, settings.getString("pref_setup_language_custom", null));

            // Unlike the other flags, an unset light-reading preference is exported as true.
            data.put(MIN_SETUP_LIGHT_READING, settings.getBoolean("pref_setup_light_reading", true));
            data.put(MIN_SETUP_MIN_LENGTH, settings.getInt("pref_setup_min_length", 0));
            // Exported with getLong; fromJSON reads this key with getInt and stores it with
            // putLong.
            data.put(MIN_SETUP_DISCARD_TIMEOUT, settings.getLong("pref_setup_discard_timeout", 0));

            data.put(MIN_DEMO_MODE, settings.getBoolean("pref_demo_mode", false));
            // An unset trigger interval is exported as 6, not 0.
            data.put(MIN_DEMO_BARCODE_TRIGGER_INTERVAL, settings.getInt("pref_demo_barcode_trigger_interval", 6));
            data.put(MIN_DEMO_BARCODE_TRIGGER_TIMES, settings.getInt("pref_demo_barcode_trigger_times", 0));
            data.put(MIN_DEMO_BARCODE_TRIGGER_ONFAILURE, settings.getBoolean("pref_demo_barcode_trigger_onfailure", false));
            data.put(MIN_DEMO_BARCODE_FACTORY_MODE, settings.getInt("pref_demo_barcode_factory_mode", 0));
            data.put(MIN_DEMO_BARCODE_RESET_STATS, settings.getBoolean("pref_demo_barcode_reset_stats", false));

        }

        // Connection settings: the ports, timeouts and retry count are ints. The key and hostnames
        // follow the same absent-when-unset rule as the language strings.
        if ((iGroup & GROUP_CONNECTION) == GROUP_CONNECTION) {

            // CONNESSIONE CA

            data.put(MIN_CA_PORT, settings.getInt("pref_ca_port", 0));
            data.put(MIN_CA_CONNECTION_KEY, settings.getString("pref_ca_connection_key", null));
            data.put(MIN_CA_VALIDATION_TIMEOUT, settings.getInt("pref_ca_validation_timeout", 0));
            data.put(MIN_CA_CONNECTION_CALLER_MODE, settings.getBoolean("pref_ca_connection_caller_mode", false));
            data.put(MIN_CA_CONNECTION_TIMEOUT, settings.getInt("pref_ca_connection_timeout", 0));
            data.put(MIN_CA_CONNECTION_RETRY, settings.getInt("pref_ca_connection_retry", 0));
            data.put(MIN_CA_HOSTNAME_PRIMARY, settings.getString("pref_ca_hostname_primary", null));
            data.put(MIN_CA_PORT_PRIMARY, settings.getInt("pref_ca_port_primary", 0));
            data.put(MIN_CA_CONNECTION_BACKUP_ENABLED, settings.getBoolean("pref_ca_connection_backup_enabled", false));
            data.put(MIN_CA_HOSTNAME_BACKUP, settings.getString("pref_ca_hostname_backup", null));
            data.put(MIN_CA_PORT_BACKUP, settings.getInt("pref_ca_port_backup", 0));

        }

        // Sound settings: the two sound values are text and are left out when unset. The enable
        // flags default to false.
        if ((iGroup & GROUP_NOTIFICATION) == GROUP_NOTIFICATION) {

            // SUONO

            data.put(MIN_SOUND_VALIDATION_ENABLED, settings.getBoolean("pref_sound_validation_enabled", false));
            data.put(MIN_SOUND_VALID, settings.getString("pref_sound_valid", null));
            data.put(MIN_SOUND_NOTVALID, settings.getString("pref_sound_notvalid", null));
            data.put(MIN_SOUND_GOOD_READ_ENABLED, settings.getBoolean("pref_sound_good_read_enabled", false));
            data.put(MIN_SOUND_BAD_READ_ENABLED, settings.getBoolean("pref_sound_bad_read_enabled", false));

            // Exported whenever this group is selected; the importer takes them only from version
            // 9 payloads.
            data.put(MIN_VIBRATE_VALID, settings.getBoolean("pref_vibrate_valid", false));
            data.put(MIN_VIBRATE_NOTVALID, settings.getBoolean("pref_vibrate_notvalid", false));

        }

        // 48 symbology flags, each a boolean that defaults to false. The order of the puts does
        // not matter, because a JSON object has no member order that the reader depends on.
        if ((iGroup & GROUP_BARCODE) == GROUP_BARCODE) {

            // BARCODE
            data.put(MIN_BARCODE_CODABAR, settings.getBoolean("pref_barcode_CODABAR", false));
            data.put(MIN_BARCODE_CODE39, settings.getBoolean("pref_barcode_CODE39", false));
            data.put(MIN_BARCODE_UPCA, settings.getBoolean("pref_barcode_UPCA", false));
            data.put(MIN_BARCODE_EAN13, settings.getBoolean("pref_barcode_EAN13", false));
            // The check-digit flag uses key 87, which is out of numeric sequence with its
            // neighbours; only the key, not the position, links it to fromJSON.
            data.put(MIN_BARCODE_EAN13_CHECK_DIGIT_TRANSMIT_ENABLED, settings.getBoolean("pref_barcode_EAN13_CHECK_DIGIT_TRANSMIT_ENABLED", false));
            data.put(MIN_BARCODE_CODE128, settings.getBoolean("pref_barcode_CODE128", false));
            data.put(MIN_BARCODE_I25, settings.getBoolean("pref_barcode_I25", false));
            data.put(MIN_BARCODE_AZTEC, settings.getBoolean("pref_barcode_AZTEC", false));
            data.put(MIN_BARCODE_DATAMATRIX, settings.getBoolean("pref_barcode_DATAMATRIX", false));
            data.put(MIN_BARCODE_GS1_128, settings.getBoolean("pref_barcode_GS1_128", false));
            data.put(MIN_BARCODE_CODE93, settings.getBoolean("pref_barcode_CODE93", false));
            data.put(MIN_BARCODE_EAN8, settings.getBoolean("pref_barcode_EAN8", false));
            data.put(MIN_BARCODE_EAN8_CHECK_DIGIT_TRANSMIT_ENABLED, settings.getBoolean("pref_barcode_EAN8_CHECK_DIGIT_TRANSMIT_ENABLED", false));
            data.put(MIN_BARCODE_CODE39_FULL_ASCII, settings.getBoolean("pref_barcode_CODE39_FULL_ASCII", false));
            data.put(MIN_BARCODE_TLC39, settings.getBoolean("pref_barcode_TLC39", false));
            data.put(MIN_BARCODE_PDF417, settings.getBoolean("pref_barcode_PDF417", false));
            data.put(MIN_BARCODE_M25, settings.getBoolean("pref_barcode_M25", false));
            data.put(MIN_BARCODE_IATA25, settings.getBoolean("pref_barcode_IATA25", false));
            data.put(MIN_BARCODE_EAN13_2CHAR_ADDENDA, settings.getBoolean("pref_barcode_EAN13_2CHAR_ADDENDA", false));
            data.put(MIN_BARCODE_UPCE_5CHAR_ADDENDA, settings.getBoolean("pref_barcode_UPCE_5CHAR_ADDENDA", false));
            data.put(MIN_BARCODE_S25, settings.getBoolean("pref_barcode_S25", false));
            data.put(MIN_BARCODE_COMPOSITE, settings.getBoolean("pref_barcode_COMPOSITE", false));
            data.put(MIN_BARCODE_EAN13_5CHAR_ADDENDA, settings.getBoolean("pref_barcode_EAN13_5CHAR_ADDENDA", false));
            data.put(MIN_BARCODE_EAN8_5CHAR_ADDENDA, settings.getBoolean("pref_barcode_EAN8_5CHAR_ADDENDA", false));
            data.put(MIN_BARCODE_UPCE_2CHAR_ADDENDA, settings.getBoolean("pref_barcode_UPCE_2CHAR_ADDENDA", false));
            data.put(MIN_BARCODE_MAXICODE, settings.getBoolean("pref_barcode_MAXICODE", false));
            data.put(MIN_BARCODE_KOREA_POST, settings.getBoolean("pref_barcode_KOREA_POST", false));
            data.put(MIN_BARCODE_EAN8_2CHAR_ADDENDA, settings.getBoolean("pref_barcode_EAN8_2CHAR_ADDENDA", false));
            data.put(MIN_BARCODE_CODABAR_CONCAT, settings.getBoolean("pref_barcode_CODABAR_CONCAT", false));
            data.put(MIN_BARCODE_CODABLOCK_A, settings.getBoolean("pref_barcode_CODABLOCK_A", false));
            data.put(MIN_BARCODE_HANXIN, settings.getBoolean("pref_barcode_HANXIN", false));
            data.put(MIN_BARCODE_CODE39_BASE32, settings.getBoolean("pref_barcode_CODE39_BASE32", false));
            data.put(MIN_BARCODE_UPCA_5CHAR_ADDENDA, settings.getBoolean("pref_barcode_UPCA_5CHAR_ADDENDA", false));
            data.put(MIN_BARCODE_CODABLOCK_F, settings.getBoolean("pref_barcode_CODABLOCK_F", false));
            data.put(MIN_BARCODE_CODE11, settings.getBoolean("pref_barcode_CODE11", false));
            data.put(MIN_BARCODE_MSI, settings.getBoolean("pref_barcode_MSI", false));
            data.put(MIN_BARCODE_HK25, settings.getBoolean("pref_barcode_HK25", false));
            data.put(MIN_BARCODE_RSS_EXPANDED, settings.getBoolean("pref_barcode_RSS_EXPANDED", false));
            data.put(MIN_BARCODE_RSS_LIMITED, settings.getBoolean("pref_barcode_RSS_LIMITED", false));
            data.put(MIN_BARCODE_TELEPEN, settings.getBoolean("pref_barcode_TELEPEN", false));
            data.put(MIN_BARCODE_UPCE1, settings.getBoolean("pref_barcode_UPCE1", false));
            data.put(MIN_BARCODE_TRIOPTIC, settings.getBoolean("pref_barcode_TRIOPTIC", false));
            data.put(MIN_BARCODE_UPCA_2CHAR_ADDENDA, settings.getBoolean("pref_barcode_UPCA_2CHAR_ADDENDA", false));
            data.put(MIN_BARCODE_MICROPDF, settings.getBoolean("pref_barcode_MICROPDF", false));
            data.put(MIN_BARCODE_C128_ISBT, settings.getBoolean("pref_barcode_C128_ISBT", false));
            data.put(MIN_BARCODE_UPCE0, settings.getBoolean("pref_barcode_UPCE0", false));
            data.put(MIN_BARCODE_RSS_14, settings.getBoolean("pref_barcode_RSS_14", false));
            data.put(MIN_BARCODE_QR, settings.getBoolean("pref_barcode_QR", false));

        }

        // The default is not null, so key 89 is always present when group 16 is selected.
        // fromJSON's getString needs that, because it throws on a missing key.
        if ((iGroup & GROUP_LICENSE) == GROUP_LICENSE) {

            // LICENZA
            data.put(MIN_LIC_LICENSE_SERVER, settings.getString("pref_lic_license_server", "HRSRVTEST01"));

        }

        // The caller turns this object into text with toString() before passing it to formatZHGS,
        // which takes a string.
        return data;
    }

    /**
     * Writes back only the groups selected in iGroup, and -1 selects all of them. Every key of a
     * selected group must be present, except a text key, which toJSON leaves out when it is unset
     * and which is then cleared here. JSONObject.getX throws JSONException when a key is missing
     * or cannot be converted to the requested type. Because nothing is committed until
     * editor.apply() at the end, an exception leaves the stored preferences unchanged. The caller
     * must therefore select only groups that the payload actually contains.
     */
    public static void fromJSON(int version, JSONObject json, SharedPreferences settings, int iGroup) throws JSONException {

        // apply() at the end updates the in-memory preferences at once and writes to disk in the
        // background, without reporting whether the write succeeded.
        SharedPreferences.Editor editor = settings.edit();

        // Se -1 => tutti

        if ((iGroup & GROUP_GENERAL) == GROUP_GENERAL) {

            // getLong accepts a JSON number or a numeric string and converts it; a missing key or
            // any other type throws JSONException.
            editor.putLong("pref_servertime_gap", json.getLong(MIN_SERVERTIME_GAP));

            // Same pre_ name as in toJSON; the two must stay identical.
            editor.putBoolean("pre_nfc_uid_reverse", json.getBoolean(MIN_NFC_UID_REVERSE));

            editor.putBoolean("pref_setup_manual_mode", json.getBoolean(MIN_SETUP_MANUAL_MODE));

            editor.putBoolean("pref_setup_change_validation_mode", json.getBoolean(MIN_SETUP_CHANGE_VALIDATION_MODE));
            editor.putInt("pref_setup_validation_mode", json.getInt(MIN_SETUP_VALIDATION_MODE));
            editor.putBoolean("pref_setup_change_direction", json.getBoolean(MIN_SETUP_CHANGE_DIRECTION));
            editor.putInt("pref_setup_direction", json.getInt(MIN_SETUP_DIRECTION));
            editor.putBoolean("pref_setup_barcode_year", json.getBoolean(MIN_SETUP_BARCODE_YEAR));

            editor.putBoolean("pref_setup_ticket_detail", json.getBoolean(MIN_SETUP_TICKET_DETAIL));
            editor.putBoolean("pref_setup_singlecolor", json.getBoolean(MIN_SETUP_SINGLECOLOR));
            editor.putInt("pref_setup_color", json.getInt(MIN_SETUP_COLOR));

            // optString with a null fallback returns null when key 12 is absent, and putString
            // with null removes the preference. A language that was unset at export is therefore
            // unset after import, and a missing key does not abort the import.
            editor.putString("pref_setup_language", json.optString(MIN_SETUP_LANGUAGE, null));
            editor.putString("pref_setup_language_custom", json.optString(MIN_SETUP_LANGUAGE_CUSTOM, null));

            // getBoolean also accepts the strings "true" and "false"; any other value aborts the
            // whole import before apply.
            editor.putBoolean("pref_demo_mode", json.getBoolean(MIN_DEMO_MODE));

            editor.putInt("pref_demo_barcode_trigger_interval", json.getInt(MIN_DEMO_BARCODE_TRIGGER_INTERVAL));
            editor.putInt("pref_demo_barcode_trigger_times", json.getInt(MIN_DEMO_BARCODE_TRIGGER_TIMES));
            editor.putBoolean("pref_demo_barcode_trigger_onfailure", json.getBoolean(MIN_DEMO_BARCODE_TRIGGER_ONFAILURE));
            editor.putInt("pref_demo_barcode_factory_mode", json.getInt(MIN_DEMO_BARCODE_FACTORY_MODE));
            editor.putBoolean("pref_demo_barcode_reset_stats", json.getBoolean(MIN_DEMO_BARCODE_RESET_STATS));

            // Campi presenti solo dalla versione 9 dello schema
            if (version >= 9) {
                // For a payload older than version 9, these three preferences are not touched and
                // keep the values already on the device.
                editor.putBoolean("pref_setup_light_reading", json.getBoolean(MIN_SETUP_LIGHT_READING));
                editor.putInt("pref_setup_min_length", json.getInt(MIN_SETUP_MIN_LENGTH));
                // Read with getInt and stored with putLong, so the value is widened to the long
                // type that toJSON read it as.
                editor.putLong("pref_setup_discard_timeout", json.getInt(MIN_SETUP_DISCARD_TIMEOUT));
            }
        }

        if ((iGroup & GROUP_CONNECTION) == GROUP_CONNECTION) {

            // The connection group keeps the order of toJSON. A missing key other than a text key
            // stops the whole import before apply.
            editor.putInt("pref_ca_port", json.getInt(MIN_CA_PORT));
            // As with the language strings, an absent key 21 clears the stored connection key
            // instead of throwing.
            editor.putString("pref_ca_connection_key", json.optString(MIN_CA_CONNECTION_KEY, null));
            editor.putInt("pref_ca_validation_timeout", json.getInt(MIN_CA_VALIDATION_TIMEOUT));
            editor.putBoolean("pref_ca_connection_caller_mode", json.getBoolean(MIN_CA_CONNECTION_CALLER_MODE));
            editor.putInt("pref_ca_connection_timeout", json.getInt(MIN_CA_CONNECTION_TIMEOUT));
            editor.putInt("pref_ca_connection_retry", json.getInt(MIN_CA_CONNECTION_RETRY));
            // Both hostnames are optional in the payload, and an absent one removes the stored
            // hostname.
            editor.putString("pref_ca_hostname_primary", json.optString(MIN_CA_HOSTNAME_PRIMARY, null));
            editor.putInt("pref_ca_port_primary", json.getInt(MIN_CA_PORT_PRIMARY));
            editor.putBoolean("pref_ca_connection_backup_enabled", json.getBoolean(MIN_CA_CONNECTION_BACKUP_ENABLED));
            editor.putString("pref_ca_hostname_backup", json.optString(MIN_CA_HOSTNAME_BACKUP, null));
            editor.putInt("pref_ca_port_backup", json.getInt(MIN_CA_PORT_BACKUP));

        }

        // Notification group: the flags are required, while the two sound names may be absent.
        if ((iGroup & GROUP_NOTIFICATION) == GROUP_NOTIFICATION) {

            editor.putBoolean("pref_sound_validation_enabled", json.getBoolean(MIN_SOUND_VALIDATION_ENABLED));
            // Absent sound names remove the stored preference, which mirrors toJSON leaving them
            // out when unset.
            editor.putString("pref_sound_valid", json.optString(MIN_SOUND_VALID, null));
            editor.putString("pref_sound_notvalid", json.optString(MIN_SOUND_NOTVALID, null));
            editor.putBoolean("pref_sound_good_read_enabled", json.getBoolean(MIN_SOUND_GOOD_READ_ENABLED));
            editor.putBoolean("pref_sound_bad_read_enabled", json.getBoolean(MIN_SOUND_BAD_READ_ENABLED));

            // Only version 9 payloads carry keys 83 and 84. For older ones, the vibrate
            // preferences keep their current values.
            if (version >= 9) {
                editor.putBoolean("pref_vibrate_valid", json.getBoolean(MIN_VIBRATE_VALID));
                editor.putBoolean("pref_vibrate_notvalid", json.getBoolean(MIN_VIBRATE_NOTVALID));
            }
        }

        // Every barcode key must be present and boolean-convertible, or the import stops before
        // apply. That includes 87 and 88, for which no version check applies.
        if ((iGroup & GROUP_BARCODE) == GROUP_BARCODE) {

            editor.putBoolean("pref_barcode_CODABAR", json.getBoolean(MIN_BARCODE_CODABAR));
            editor.putBoolean("pref_barcode_CODE39", json.getBoolean(MIN_BARCODE_CODE39));
            editor.putBoolean("pref_barcode_UPCA", json.getBoolean(MIN_BARCODE_UPCA));
            editor.putBoolean("pref_barcode_EAN13", json.getBoolean(MIN_BARCODE_EAN13));
            editor.putBoolean("pref_barcode_EAN13_CHECK_DIGIT_TRANSMIT_ENABLED", json.getBoolean(MIN_BARCODE_EAN13_CHECK_DIGIT_TRANSMIT_ENABLED));
            editor.putBoolean("pref_barcode_CODE128", json.getBoolean(MIN_BARCODE_CODE128));
            editor.putBoolean("pref_barcode_I25", json.getBoolean(MIN_BARCODE_I25));
            editor.putBoolean("pref_barcode_AZTEC", json.getBoolean(MIN_BARCODE_AZTEC));
            editor.putBoolean("pref_barcode_DATAMATRIX", json.getBoolean(MIN_BARCODE_DATAMATRIX));
            editor.putBoolean("pref_barcode_GS1_128", json.getBoolean(MIN_BARCODE_GS1_128));
            editor.putBoolean("pref_barcode_CODE93", json.getBoolean(MIN_BARCODE_CODE93));
            editor.putBoolean("pref_barcode_EAN8", json.getBoolean(MIN_BARCODE_EAN8));
            editor.putBoolean("pref_barcode_EAN8_CHECK_DIGIT_TRANSMIT_ENABLED", json.getBoolean(MIN_BARCODE_EAN8_CHECK_DIGIT_TRANSMIT_ENABLED));
            editor.putBoolean("pref_barcode_CODE39_FULL_ASCII", json.getBoolean(MIN_BARCODE_CODE39_FULL_ASCII));
            editor.putBoolean("pref_barcode_TLC39", json.getBoolean(MIN_BARCODE_TLC39));
            editor.putBoolean("pref_barcode_PDF417", json.getBoolean(MIN_BARCODE_PDF417));
            editor.putBoolean("pref_barcode_M25", json.getBoolean(MIN_BARCODE_M25));
            editor.putBoolean("pref_barcode_IATA25", json.getBoolean(MIN_BARCODE_IATA25));
            editor.putBoolean("pref_barcode_EAN13_2CHAR_ADDENDA", json.getBoolean(MIN_BARCODE_EAN13_2CHAR_ADDENDA));
            editor.putBoolean("pref_barcode_UPCE_5CHAR_ADDENDA", json.getBoolean(MIN_BARCODE_UPCE_5CHAR_ADDENDA));
            editor.putBoolean("pref_barcode_S25", json.getBoolean(MIN_BARCODE_S25));
            editor.putBoolean("pref_barcode_COMPOSITE", json.getBoolean(MIN_BARCODE_COMPOSITE));
            editor.putBoolean("pref_barcode_EAN13_5CHAR_ADDENDA", json.getBoolean(MIN_BARCODE_EAN13_5CHAR_ADDENDA));
            editor.putBoolean("pref_barcode_EAN8_5CHAR_ADDENDA", json.getBoolean(MIN_BARCODE_EAN8_5CHAR_ADDENDA));
            editor.putBoolean("pref_barcode_UPCE_2CHAR_ADDENDA", json.getBoolean(MIN_BARCODE_UPCE_2CHAR_ADDENDA));
            editor.putBoolean("pref_barcode_MAXICODE", json.getBoolean(MIN_BARCODE_MAXICODE));
            editor.putBoolean("pref_barcode_KOREA_POST", json.getBoolean(MIN_BARCODE_KOREA_POST));
            editor.putBoolean("pref_barcode_EAN8_2CHAR_ADDENDA", json.getBoolean(MIN_BARCODE_EAN8_2CHAR_ADDENDA));
            editor.putBoolean("pref_barcode_CODABAR_CONCAT", json.getBoolean(MIN_BARCODE_CODABAR_CONCAT));
            editor.putBoolean("pref_barcode_CODABLOCK_A", json.getBoolean(MIN_BARCODE_CODABLOCK_A));
            editor.putBoolean("pref_barcode_HANXIN", json.getBoolean(MIN_BARCODE_HANXIN));
            editor.putBoolean("pref_barcode_CODE39_BASE32", json.getBoolean(MIN_BARCODE_CODE39_BASE32));
            editor.putBoolean("pref_barcode_UPCA_5CHAR_ADDENDA", json.getBoolean(MIN_BARCODE_UPCA_5CHAR_ADDENDA));
            editor.putBoolean("pref_barcode_CODABLOCK_F", json.getBoolean(MIN_BARCODE_CODABLOCK_F));
            editor.putBoolean("pref_barcode_CODE11", json.getBoolean(MIN_BARCODE_CODE11));
            editor.putBoolean("pref_barcode_MSI", json.getBoolean(MIN_BARCODE_MSI));
            editor.putBoolean("pref_barcode_HK25", json.getBoolean(MIN_BARCODE_HK25));
            editor.putBoolean("pref_barcode_RSS_EXPANDED", json.getBoolean(MIN_BARCODE_RSS_EXPANDED));
            editor.putBoolean("pref_barcode_RSS_LIMITED", json.getBoolean(MIN_BARCODE_RSS_LIMITED));
            editor.putBoolean("pref_barcode_TELEPEN", json.getBoolean(MIN_BARCODE_TELEPEN));
            editor.putBoolean("pref_barcode_UPCE1", json.getBoolean(MIN_BARCODE_UPCE1));
            editor.putBoolean("pref_barcode_TRIOPTIC", json.getBoolean(MIN_BARCODE_TRIOPTIC));
            editor.putBoolean("pref_barcode_UPCA_2CHAR_ADDENDA", json.getBoolean(MIN_BARCODE_UPCA_2CHAR_ADDENDA));
            editor.putBoolean("pref_barcode_MICROPDF", json.getBoolean(MIN_BARCODE_MICROPDF));
            editor.putBoolean("pref_barcode_C128_ISBT", json.getBoolean(MIN_BARCODE_C128_ISBT));
            editor.putBoolean("pref_barcode_UPCE0", json.getBoolean(MIN_BARCODE_UPCE0));
            editor.putBoolean("pref_barcode_RSS_14", json.getBoolean(MIN_BARCODE_RSS_14));
            editor.putBoolean("pref_barcode_QR", json.getBoolean(MIN_BARCODE_QR));


        }

        // Unlike the other text keys, the license server is read with getString, so an absent key
        // 89 throws instead of clearing the preference.
        if ((iGroup & GROUP_LICENSE) == GROUP_LICENSE) {

            // getString converts a non-string JSON value, such as a number, to its text form
            // before it is stored.
            editor.putString("pref_lic_license_server", json.getString(MIN_LIC_LICENSE_SERVER));
        }

        // Commit
        editor.apply();
    }
}
