/*
 * Polls battery and network state on a background timer and reports changes to a callback, keeping
 * the last reported values for the getters. The Builder creates the monitor and can ask for fine
 * location permission, which gates cellular signal reads. resume() schedules one repeating task
 * per tick that checks the battery first, then classifies the active network through
 * readConnectionType() and measures WiFi or cellular strength. Each category fires only when a
 * value crosses its threshold or the connection type changes, except on the first tick after
 * resume(), when every category reports. pause() stops the ticks but keeps the Timer, and
 * dismiss() tears it down.
 */
package it.renvalor.stadio.ghs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import com.github.jksiezni.permissive.Permissive;

import it.renvalor.stadio.guardianlib.Utility;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HardwareMonitor
{
    /**
     * TYPE_NONE and TYPE_UNKNOWN are negative, so they cannot collide with the ConnectivityManager
     * type constants used for mobile and WiFi.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_MOBILE = ConnectivityManager.TYPE_MOBILE;
    public static final int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;
    public static final int TYPE_UNKNOWN = -2;

    /**
     * Both methods run on the Timer's background thread, not the UI thread.
     */
    public interface Callback
    {
        void onBatteryChanged(float level, boolean isCharging, boolean isChargingViaUsb, boolean isChargingViaAc);
        /**
         * Levels are normalised to 0..1; subType is always -1 here, and info is non-null only when
         * a system service needed for the measurement is missing.
         */
        void onConnectivityChanged(int type, int subType, float level, String info);
    }

    public static class Builder
    {
        private int mInterval = 1000;
        /**
         * Minimum change in normalised WiFi or cellular level that triggers a connectivity
         * callback; the constructor accepts only values above 0 and at most 1.
         */
        private float mDelta = 0.1f;
        private Activity mCheckLocationPermissionActivity;

        public Builder setInterval(int interval)
        {
            mInterval = interval;
            return this;
        }

        public Builder setDelta(float delta)
        {
            mDelta = delta;
            return this;
        }

        public Builder checkLocationPermission(Activity activity)
        {
            mCheckLocationPermissionActivity = activity;
            return this;
        }

        /**
         * The permission request is asynchronous, so the monitor is returned at once and cellular
         * levels are skipped until the grant arrives; without an Activity the flag stays false for
         * the monitor's lifetime.
         */
        public HardwareMonitor create(final Context context, Callback callback)
        {
            final HardwareMonitor monitor = new HardwareMonitor(context, mInterval, mDelta, callback);
            if (mCheckLocationPermissionActivity != null)
            {
                new Permissive.Request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .whenPermissionsGranted(permissions -> {
                        monitor.mHasLocationPermission = true;
                    })
                    .execute(mCheckLocationPermissionActivity);
            }
            return monitor;
        }
    }

    private int mInterval;
    private float mDelta;
    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;
    private TelephonyManager mTelephoneManager;
    private Callback mCallback;
    private Timer mTimer;
    private TimerTask mTask;

    /**
     * The mLast* fields hold the values last passed to the callback and serve as the baselines for
     * change detection.
     */
    private float mLastBatteryLevel;
    private boolean mLastIsCharging;
    private boolean mLastAcCharging;
    private boolean mLastUsbCharging;
    private boolean mLastWifiEnabled;
    private float mLastWifiLevel;
    private float mLastTelephoneLevel;
    /**
     * Starts as TYPE_UNKNOWN, so a first tick with no network still differs and reports TYPE_NONE.
     */
    private int mLastConnectionType = TYPE_UNKNOWN;

    private boolean mFirstTime;
    /**
     * Volatile because the permission callback sets it on one thread while the timer task reads it
     * on another.
     */
    private volatile boolean mHasLocationPermission;

    private HardwareMonitor(final Context context, int interval, float delta, Callback callback)
    {
        super();
        if (delta <= 0 || delta > 1)
        {
            throw new IllegalArgumentException("delta must be between 0 and 1: " + delta);
        }
        mContext = context;
        mInterval = interval;
        mDelta = delta;
        mCallback = callback;
        mTimer = new Timer();
        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // WifiManager is fetched from the application context rather than the given context.
        mWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mTelephoneManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void resume()
    {
        // The null check keeps repeated resume() calls from scheduling a second task; pause()
        // clears mTask so a later resume() can start again.
        if (mTask == null)
        {
            // Forces every category to report on the next tick, even if nothing changed since
            // pause().
            mFirstTime = true;
            mTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent
                    // without registering anything, so this is a one-off read each tick.
                    final Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (batteryStatus != null)
                    {
                        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        // A full battery counts as charging, so a plugged-in device at 100% still
                        // reports isCharging true.
                        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                        boolean isChargingViaUsb = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                        boolean isChargingViaAc = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        // Example: level 57 on scale 100 gives 0.57.
                        float levelNorm = level / (float)scale;
                        // The battery threshold is a fixed one percent step and ignores mDelta;
                        // for example, 0.50 to 0.51 reports, while 0.50 to 0.505 does not.
                        if (mFirstTime ||
                            Math.abs(mLastBatteryLevel - levelNorm) >= 0.00999999f ||
                            mLastIsCharging != isCharging ||
                            mLastUsbCharging != isChargingViaUsb ||
                            mLastAcCharging != isChargingViaAc)
                        {
                            mLastBatteryLevel = levelNorm;
                            mLastIsCharging = isCharging;
                            mLastUsbCharging = isChargingViaUsb;
                            mLastAcCharging = isChargingViaAc;
                            if (mCallback != null)
                            {
                                mCallback.onBatteryChanged(levelNorm, isCharging, isChargingViaUsb, isChargingViaAc);
                            }
                        }
                    }

                    if (mConnectivityManager != null)
                    {
                        int connectionType = readConnectionType();
                        // The no-network case reports only on a transition, so a lasting outage
                        // fires once rather than every tick.
                        if (connectionType == TYPE_NONE)
                        {
                            if (mLastConnectionType != TYPE_NONE)
                            {
                                mLastConnectionType = TYPE_NONE;
                                if (mCallback != null)
                                {
                                    mCallback.onConnectivityChanged(TYPE_NONE, -1, 0, null);
                                }
                            }
                        }
                        else if (connectionType == TYPE_WIFI)
                        {
                            if (mWifiManager != null)
                            {
                                boolean wifiEnabled = mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
                                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                                // calculateSignalLevel with 100 buckets yields 0..99, so the
                                // normalised level tops out at 0.99; with mDelta 0.1, a move from
                                // 0.42 to 0.50 is not reported.
                                float wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100) / 100f;
                                if (mFirstTime ||
                                    mLastConnectionType != TYPE_WIFI ||
                                    mLastWifiEnabled != wifiEnabled ||
                                    Math.abs(mLastWifiLevel - wifiLevel) >= mDelta)
                                {
                                    mLastConnectionType = TYPE_WIFI;
                                    mLastWifiEnabled = wifiEnabled;
                                    mLastWifiLevel = wifiLevel;
                                    if (mCallback != null)
                                    {
                                        mCallback.onConnectivityChanged(TYPE_WIFI, -1, wifiLevel, null);
                                    }
                                }
                            }
                            else
                            {
                                if (mCallback != null)
                                {
                                    // This path reports on every tick and leaves
                                    // mLastConnectionType unchanged.
                                    mCallback.onConnectivityChanged(TYPE_UNKNOWN, -1, 0, "WiFi manager unavailable");
                                }
                            }
                        }
                        else if (connectionType == TYPE_MOBILE)
                        {
                            float telephoneLevel = 0;
                            // Without location permission this branch is skipped and the
                            // "Telephone manager unavailable" message below is sent on every tick
                            // instead.
                            if (mHasLocationPermission && mTelephoneManager != null)
                            {
                                try
                                {
                                    List<CellInfo> cellInfoList = mTelephoneManager.getAllCellInfo();
                                    if (cellInfoList != null)
                                    {
                                        for (CellInfo info : cellInfoList)
                                        {
                                            // Unregistered entries are neighbouring cells that the
                                            // device can see but is not using.
                                            if (!info.isRegistered())
                                            {
                                                continue;
                                            }

                                            int telLevel;
                                            if (info instanceof CellInfoWcdma)
                                            {
                                                CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma) info).getCellSignalStrength();
                                                telLevel = cellSignalStrengthWcdma.getLevel();
                                            }
                                            else if (info instanceof CellInfoGsm)
                                            {
                                                CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) info).getCellSignalStrength();
                                                telLevel = cellSignalStrengthGsm.getLevel();
                                            }
                                            else if (info instanceof CellInfoLte)
                                            {
                                                CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) info).getCellSignalStrength();
                                                telLevel = cellSignalStrengthLte.getLevel();
                                            }
                                            else if (info instanceof CellInfoCdma)
                                            {
                                                CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma) info).getCellSignalStrength();
                                                telLevel = cellSignalStrengthCdma.getLevel();
                                            }
                                            else
                                            {
                                                // unsupported cell type, keep the previous level
                                                continue;
                                            }
                                            // getLevel() returns 0..4, so the scale factor maps it
                                            // onto 0..1; level 3 becomes 0.75. The loop overwrites
                                            // this each time, so the last registered cell of a
                                            // supported type wins.
                                            telephoneLevel = telLevel * 0.25f;
                                        }
                                    }
                                }
                                catch (SecurityException e)
                                {
                                    // On a SecurityException the level stays at whatever the loop
                                    // had set, starting from 0, and the change check below still
                                    // runs.
                                    Utility.error(HardwareMonitor.class, "error reading cell info", e);
                                }

                                if (mFirstTime ||
                                    mLastConnectionType != TYPE_MOBILE ||
                                    Math.abs(mLastTelephoneLevel - telephoneLevel) >= mDelta)
                                {
                                    mLastConnectionType = TYPE_MOBILE;
                                    mLastTelephoneLevel = telephoneLevel;
                                    if (mCallback != null)
                                    {
                                        mCallback.onConnectivityChanged(TYPE_MOBILE, -1, telephoneLevel, null);
                                    }
                                }
                            }
                            else
                            {
                                if (mCallback != null)
                                {
                                    mCallback.onConnectivityChanged(TYPE_UNKNOWN, -1, 0, "Telephone manager unavailable");
                                }
                            }
                        }
                        else
                        {
                            // Covers the types that readConnectionType() passes through unmapped
                            // on older releases; since the field starts at TYPE_UNKNOWN, a first
                            // tick that lands here reports nothing.
                            if (mLastConnectionType != TYPE_UNKNOWN)
                            {
                                mLastConnectionType = TYPE_UNKNOWN;
                                if (mCallback != null)
                                {
                                    mCallback.onConnectivityChanged(TYPE_UNKNOWN, -1, 0, null);
                                }
                            }
                        }
                    }

                    // Cleared only at the end of the tick, so every check within the first tick
                    // sees it as true.
                    mFirstTime = false;
                }
            };
            // The first tick runs after 500 ms and later ticks every mInterval ms; Timer rejects a
            // period of zero or less with an IllegalArgumentException.
            mTimer.scheduleAtFixedRate(mTask, 500, mInterval);
        }
    }

    /**
     * Maps the active network onto this class's type constants so the tick can branch on a single
     * int.
     */
    private int readConnectionType()
    {
        // From Android M on, the network's transports are read; before that, the legacy
        // NetworkInfo type is returned as is.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Network network = mConnectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities == null)
            {
                return TYPE_NONE;
            }
            // A VPN transport is reported as WiFi, and it is checked before cellular, so a network
            // with both transports counts as WiFi.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            {
                return TYPE_WIFI;
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            {
                return TYPE_MOBILE;
            }
            // An active network with none of the checked transports, such as Ethernet, is treated
            // as no connection on this path.
            return TYPE_NONE;
        }
        else
        {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (networkInfo == null)
            {
                return TYPE_NONE;
            }
            // The raw legacy type can be any ConnectivityManager constant, so values other than
            // mobile or WiFi fall into the tick's unknown branch.
            return networkInfo.getType();
        }
    }

    public void pause()
    {
        if (mTask != null)
        {
            // Cancelling only the task keeps mTimer alive so resume() can schedule a new task on
            // it.
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * The getters return the values last sent to the callback; they stay at zero or false until
     * the first tick has reported them.
     */
    public boolean isWifiEnabled()
    {
        return mLastWifiEnabled;
    }

    public float getWifiLevel()
    {
        return mLastWifiLevel;
    }

    public float getTelephoneLevel()
    {
        return mLastTelephoneLevel;
    }

    public float getBatteryLevel()
    {
        return mLastBatteryLevel;
    }

    public boolean isCharging()
    {
        return mLastIsCharging;
    }

    public boolean isUsbCharging()
    {
        return mLastUsbCharging;
    }

    public boolean isAcCharging()
    {
        return mLastAcCharging;
    }

    public int getConnectionType()
    {
        return mLastConnectionType;
    }

    /**
     * Cancels the Timer and its thread and drops the references to the services and the callback,
     * so no further callbacks are delivered.
     */
    public void dismiss()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTask != null)
        {
            mTask.cancel();
            mTask = null;
        }
        mConnectivityManager = null;
        mWifiManager = null;
        mCallback = null;
    }
}
