/*
 * Static helpers shared by the library: log output gated by a switch set through initLog, parsing
 * of numbers and bytes, file and zip handling, color math, unit conversion, and starting a package
 * install for an APK. The log methods read two static fields, so initLog changes the tag and the
 * debug switch for every later call. extractApk builds on resolveFile and writeAllToFile, which
 * put files in the app's private files directory. The install helpers hand a content URI to the
 * system installer and send the result to the calling activity under the given request code.
 */
package it.renvalor.stadio.guardianlib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility generiche.
 */
public final class Utility {


    /**
     * Default tag and switch until initLog runs; with DEBUG false, only the two tag-less error
     * overloads produce output.
     */
    private static String LOG_TAG = "ZUC";
    private static boolean DEBUG = false;


    /**
     * Replaces process-wide state, so it affects every caller of the logging helpers, including
     * those on other threads.
     */
    public static void initLog(String logTag, boolean debug) {
        LOG_TAG = logTag;
        DEBUG = debug;
    }

    public static void debug(String message) {
        if (DEBUG) Log.d(LOG_TAG, message);
    }

    public static void debug(String format, Object... args) {
        if (DEBUG) Log.d(LOG_TAG, String.format(format, args));
    }

    public static void debug(Class<?> clazz, String message) {
        if (DEBUG) Log.d(clazz.getName(), message);
    }

    public static void debug(Class<?> clazz, String format, Object... args) {
        if (DEBUG) Log.d(clazz.getName(), String.format(format, args));
    }

    public static void info(String message) {
        if (DEBUG) Log.i(LOG_TAG, message);
    }

    public static void info(String format, Object... args) {
        if (DEBUG) Log.i(LOG_TAG, String.format(format, args));
    }

    public static void info(Class<?> clazz, String message) {
        if (DEBUG) Log.i(clazz.getName(), message);
    }

    public static void info(Class<?> clazz, String format, Object... args) {
        if (DEBUG) Log.i(clazz.getName(), String.format(format, args));
    }

    public static void warn(String message) {
        if (DEBUG) Log.w(LOG_TAG, message);
    }

    public static void warn(String format, Object... args) {
        if (DEBUG) Log.w(LOG_TAG, String.format(format, args));
    }

    public static void warn(Class<?> clazz, String message) {
        if (DEBUG) Log.w(clazz.getName(), message);
    }

    public static void warn(Class<?> clazz, String format, Object... args) {
        if (DEBUG) Log.w(clazz.getName(), String.format(format, args));
    }

    public static void warn(String message, Throwable e) {
        if (DEBUG) Log.w(LOG_TAG, message, e);
    }

    public static void warn(Class<?> clazz, String message, Throwable e) {
        if (DEBUG) Log.w(clazz.getName(), message, e);
    }

    public static void warn(Class<?> clazz, Throwable e, String format, Object... args) {
        if (DEBUG) Log.w(clazz.getName(), String.format(format, args), e);
    }

    /**
     * Unlike the class-tagged error overloads, this one and the next log even when DEBUG is false.
     */
    public static void error(String message) {
        Log.e(LOG_TAG, message);
    }

    public static void error(String message, Throwable e) {
        Log.e(LOG_TAG, message, e);
    }

    /**
     * Tagged with the class's full name and, unlike error(String), only written when DEBUG is set.
     */
    public static void error(Class<?> clazz, String message) {
        if (DEBUG) Log.e(clazz.getName(), message);
    }

    public static void error(Class<?> clazz, String format, Object... args) {
        if (DEBUG) Log.e(clazz.getName(), String.format(format, args));
    }

    public static void error(Class<?> clazz, String message, Throwable e) {
        if (DEBUG) Log.e(clazz.getName(), message, e);
    }

    public static void error(Class<?> clazz, Throwable e, String format, Object... args) {
        if (DEBUG) Log.e(clazz.getName(), String.format(format, args), e);
    }

    /**
     * True only on the main thread; a thread with no Looper gets null from myLooper and so returns
     * false.
     */
    public static boolean isMainLoop() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Returns each run of digits as a number, in order, e.g. "a12b-3" gives [12, 3], since the
     * minus sign is not matched. A run too large for an int makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int[] extractInts(String text) {
        if (text == null || text.length() == 0)
            return new int[0];
        Matcher m = Pattern.compile("(\\d+)").matcher(text);
        // The buffer starts at 10 slots and grows by 10 when full; the trailing copy trims it to
        // the exact count.
        int[] ints = new int[10];
        int count = 0;
        while (m.find()) {
            if (ints.length == count) {
                ints = Arrays.copyOf(ints, ints.length + 10);
            }
            ints[count++] = Integer.parseInt(m.group(1));
        }
        return Arrays.copyOfRange(ints, 0, count);
    }


    /**
     * Appends to the given list, or to a new one when ints is null. Unlike the array form, there
     * is no check for null or empty text.
     */
    public static List<Integer> extractInts(String text, List<Integer> ints) {
        if (ints == null)
            ints = new ArrayList<>();
        Matcher m = Pattern.compile("(\\d+)").matcher(text);
        while (m.find()) {
            ints.add(Integer.parseInt(m.group(1)));
        }
        return ints;
    }


    /**
     * The sum of all lengths sizes the result once, and Arrays.copyOf places first at the front.
     * For example, [1,2] with [3] and [4,5] gives length 5 and then [1,2,3,4,5].
     */
    public static byte[] concatArrays(byte[] first, byte[]... others) {
        int length = first.length;
        for (byte[] array: others) length += array.length;
        byte[] result = Arrays.copyOf(first, length);
        length = first.length;
        for (byte[] array: others) {
            System.arraycopy(array, 0, result, length, array.length);
            length += array.length;
        }
        return result;
    }


    /**
     * cases holds key and value pairs. For example, switchr(2, -1, 1, 10, 2, 20) returns 20, and a
     * value of 7 returns -1. The count must be even, because a matching last key with no value
     * reads past the end.
     */
    public static int switchr(int value, int defaultValue, int... cases) {
        for (int i = 0; i < cases.length; i += 2) {
            if (value == cases[i]) return cases[i + 1];
        }
        return defaultValue;
    }

    
    public static boolean equals(byte[] array1, int index1, byte[] array2, int index2, int length) {
        // Checking bounds first makes an out-of-range window return false instead of throwing.
        if (array1.length < index1 + length || array2.length < index2 +length) return false;
        for (int i = 0; i < length; i++) {
            if (array1[index1++] != array2[index2++]) return false;
        }
        return true;
    }


    /**
     * Writes the bitwise complement of each byte, e.g. 0x0F becomes 0xF0. target must have room
     * from targetOffset for length bytes.
     */
    public static void not(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
        int end = sourceOffset + length;
        while (sourceOffset < end) {
            target[targetOffset++] = (byte)~source[sourceOffset++];

        }
    }



    public static byte[] not(byte[] source, int sourceOffset, int length) {
        byte[] data = new byte[length];
        not(source, sourceOffset, data, 0, length);
        return data;
    }



    public static byte[] extract(byte[] source, int sourceOffset, int length) {
        byte[] data = new byte[length];
        System.arraycopy(source, sourceOffset, data, 0, length);
        return data;
    }


    public static Locale getCurrentLocale(Context context) {
        // From API 24 the configuration holds a LocaleList, and its first entry is the primary
        // locale.
        if (Build.VERSION.SDK_INT >= 24)
            return context.getResources().getConfiguration().getLocales().get(0);
        else
            return context.getResources().getConfiguration().locale;
    }


    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * The file lives in the app's private files directory; it is not created here.
     */
    public static File resolveFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }



    /**
     * Overwrites the file and returns the number of bytes copied. A caller can pass its own buffer
     * to reuse it across calls; null gets a 2048-byte one. The input stream is left open for the
     * caller.
     */
    public static long writeAllToFile(InputStream input, File file, byte[] buffer) throws IOException {
        FileOutputStream output = new FileOutputStream(file);
        try {
            if (buffer == null) buffer = new byte[2048];
            int bytes;
            long total = 0;
            while ((bytes = input.read(buffer, 0, buffer.length)) > 0) {
                output.write(buffer, 0, bytes);
                total += bytes;
            }
            return total;
        } finally {
            output.close();
        }
    }



    public static long writeAllToFile(File file, String content, String charset) throws IOException {
        FileOutputStream output = new FileOutputStream(file);
        try {
            // A null charset falls back to the platform default encoding.
            byte[] data = charset == null ? content.getBytes() : content.getBytes(charset);
            output.write(data);
            return data.length;
        } finally {
            output.close();
        }
    }



    /**
     * Reads the whole file into memory, so its size is bounded by available heap; a null charset
     * decodes with the platform default.
     */
    public static String readAllFromFile(File file, String charset) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                byte[] bytes = new byte[2048];
                int len;
                while ((len = input.read(bytes, 0, bytes.length)) > 0) {
                    baos.write(bytes, 0, len);
                }
                return charset == null ? baos.toString() : baos.toString(charset);
            } finally {
                baos.close();
            }
        } finally {
            input.close();
        }
    }



    /**
     * Scans the zip's entries in order. If a file entry named apkName (case-insensitive) comes
     * first, it is extracted into the files directory. If AndroidManifest.xml comes first, the zip
     * itself is taken to be the APK, since an APK is a zip with its manifest at the root. Returns
     * false when neither is found.
     */
    public static boolean extractApk(Context context, File zipFile, String apkName, boolean deleteZip) throws IOException {
        FileInputStream fileInputStream;

        ZipInputStream zipInputStream = null;
        // One buffer is reused for both the extraction and the whole-file copy below.
        byte[] buffer = new byte[2048];
        int extracted = 0;

        try {
            fileInputStream = new FileInputStream(zipFile);
            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) continue;
                if (zipEntry.getName().equalsIgnoreCase(apkName)) {
                    // The entry's own name is used, so the output keeps the case stored in the zip
                    // rather than the case of apkName.
                    File file = resolveFile(context, zipEntry.getName());
                    writeAllToFile(zipInputStream, file, buffer);
                    extracted = 1;
                    break;
                }
                if (zipEntry.getName().equalsIgnoreCase("AndroidManifest.xml")) {
                    extracted = 2;
                    break;
                }
            }
        } finally {
            // The stream is closed before the switch, so the zip can then be deleted, renamed or
            // reopened.
            if (zipInputStream != null) zipInputStream.close();
        }

        switch(extracted) {
            case 1:
                if (deleteZip && !zipFile.delete())
                    throw new IOException("Cannot delete source file: " + zipFile);
                return true;

            case 2:
                if (deleteZip) {
                    File file = resolveFile(context, apkName);
                    // If the zip is already the target, nothing is done. Otherwise an existing
                    // target must be deleted first, and the zip is then renamed into place; a
                    // failed delete or rename throws.
                    if (!zipFile.equals(file) && (file.exists() && !file.delete() || !zipFile.renameTo(file))) {
                        throw new IOException("Cannot copy source file \"" + zipFile+ "\" to \"" + file + "\".");
                    }
                } else {
                    // When the zip is kept, it is copied byte for byte under apkName.
                    try {
                        fileInputStream = new FileInputStream(zipFile);
                        File file = resolveFile(context, apkName);
                        writeAllToFile(fileInputStream, file, buffer);
                    } finally {
                        fileInputStream.close();
                    }
                }
                return true;
        }

        return false;
    }


    /**
     * Only the last dot counts: "a.b.apk" gives "a.b", ".hidden" gives "", and a name with no dot
     * is returned unchanged.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        int i = fileName.lastIndexOf('.');
        return i >= 0 ? fileName.substring(0, i) : fileName;
    }


    /**
     * Compares with equals, and a null value matches a null element; returns -1 when nothing
     * matches.
     */
    public static <T> int indexOf(T[] source, T value) {
        for (int i = 0; i < source.length; i++) {
            if (source[i] == null ? value == null : source[i].equals(value))
                return i;
        }
        return -1;
    }



    public static int indexOf(int[] source, int value) {
        for (int i = 0; i < source.length; i++) {
            if (source[i] == value)
                return i;
        }
        return -1;
    }


    /**
     * Values caught by StringUtils.isNullOrEmpty, and text Integer.parseInt rejects such as "12a"
     * or " 5", give defaultValue.
     */
    public static int parseInt(String value, int defaultValue) {
        if (StringUtils.isNullOrEmpty(value)) return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch(NumberFormatException e){
            return defaultValue;
        }
    }


    /**
     * Weighted brightness on a 0 to 255 scale; the division is done in ints and truncates. For
     * example, yellow (255,255,0) gives 225930/1000 = 225, so BLACK; blue (0,0,255) gives 29, so
     * WHITE.
     */
    public static int getContrastColor(int color) {
        double y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return y >= 128 ? Color.BLACK : Color.WHITE;
    }


    /**
     * Linearizes each sRGB channel, then weights the channels. The weights sum to 1, so white
     * gives 1.0 and black gives 0.
     */
    public static float luminance(@ColorInt int color) {

        double rgbR = Color.red(color) / 255.0;
        rgbR = rgbR < 0.03928 ? rgbR / 12.92 : Math.pow((rgbR + 0.055) / 1.055, 2.4);

        double rgbG = Color.green(color) / 255.0;
        rgbG = rgbG < 0.03928 ? rgbG / 12.92 : Math.pow((rgbG + 0.055) / 1.055, 2.4);

        double rgbB = Color.blue(color) / 255.0;
        rgbB = rgbB < 0.03928 ? rgbB / 12.92 : Math.pow((rgbB + 0.055) / 1.055, 2.4);

        return (float) (0.2126 * rgbR + 0.7152 * rgbG + 0.0722 * rgbB);

    }


    /**
     * Sorts in place and returns the same array; elements must be mutually Comparable, or
     * Arrays.sort throws ClassCastException.
     */
    public static <T> T[] sort(T[] array) {
        Arrays.sort(array);
        return array;
    }


    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values, e.g. 7sp
        // at scaledDensity 1.5 gives 10.5 + 0.5, so 11.
        return (int) (spValue * fontScale + 0.5f);
    }


    public static float dp2px(Context context, float dpValue) {

        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // 160 dpi is the baseline density, so 10dp at 480 dpi is 30. The result is rounded to a
        // whole number even though it is returned as a float.
        return Math.round(dpValue * (densityDpi / 160f));

    }


    public static int getColor(Context context, @ColorRes int id) {
        // Context.getColor exists from API 23; older levels use the Resources method.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(id);
        } else {
            //noinspection deprecation
            return context.getResources().getColor(id);
        }
    }

    public static String getPlural(Context context, @PluralsRes int id, int quantity) {
        // quantity is passed twice: once to pick the plural form, and once as the format argument
        // for a placeholder in the string.
        return context.getResources().getQuantityString(id, quantity, quantity);
    }


    public static CharSequence getNullableText(Context context, @StringRes int resId) {
        // A resource id of 0 means no text and yields null rather than a lookup failure.
        return resId != 0 ? context.getText(resId) : null;
    }



    /**
     * Codes not listed return defaultMode.
     */
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        switch (value) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                // ADD is looked up by name and only on API 11 or later; lower levels get
                // defaultMode.
                return Build.VERSION.SDK_INT >= 11 ? PorterDuff.Mode.valueOf("ADD") : defaultMode;
            default:
                return defaultMode;
        }
    }


    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> accessibilityServiceClass) {

        ComponentName expectedComponentName = new ComponentName(context, accessibilityServiceClass);

        // The setting is a colon-separated list of flattened component names; a missing setting
        // means no service is enabled.
        String enabledList = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledList == null) return false;

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledList);

        ComponentName enabledService;
        while (colonSplitter.hasNext()) {
            // Entries that cannot be parsed come back null and are skipped.
            enabledService = ComponentName.unflattenFromString(colonSplitter.next());
            if (enabledService != null && enabledService.equals(expectedComponentName)) {
                return true;
            }
        }

        return false;

    }


    public static void installApkFromAsset(String assetName, Activity activity, int requestCode) {

        // assetName is appended as is, with no encoding.
        Uri apkUri = Uri.parse("content://it.renvalor.stadio.guardianlib.AssetProvider/" + assetName);

        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        // EXTRA_RETURN_RESULT makes the installer report the outcome to the activity's
        // onActivityResult under requestCode.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI without holding a permission of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivityForResult(intent, requestCode);

    }


    public static void installApk(File apkFile, Activity activity, int requestCode) {

        Uri apkUri;

        if (Build.VERSION.SDK_INT >= 24) {
            apkUri = FileProvider.getUriForFile(activity, "it.renvalor.stadio.guardianlib.fileprovider", apkFile);
        } else {
            apkUri = Uri.fromFile(apkFile);
        }

        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivityForResult(intent, requestCode);

    }



    public static void copyAssetTo(String assetName, Context context, File targetFile) throws IOException {

        AssetManager assetManager = context.getAssets();
        FileInputStream inputStream = null;

        try {

            // openFd works only for assets stored uncompressed in the package; a compressed asset
            // makes it throw.
            inputStream = assetManager.openFd(assetName).createInputStream();
            byte[] buffer = new byte[2048];
            Utility.writeAllToFile(inputStream, targetFile, buffer);
            inputStream.close();

        } catch(IOException e) {

            // On failure the stream is closed here, and the IOException is rethrown.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch(IOException e0) {
                    // ignored: the original exception is rethrown below
                }
            }

            throw e;
        }

    }


    /**
     * Returns false when there is no ConnectivityManager or no active network; a network that is
     * still connecting counts as connected.
     */
    public static boolean checkConnectivity(Context context) {

        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) connected = true;

        }

        return connected;

    }


}
