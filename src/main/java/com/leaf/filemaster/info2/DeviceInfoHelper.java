/*
 * Gathers device facts into lists of InfoItem key/value rows for display: one list of system,
 * screen, memory and storage details, and one of battery state. A single lazily created instance
 * holds the application context, which every string lookup and system-service call goes through.
 * getInfoList chooses between the two lists by a type code, and every row is appended in a fixed
 * order but only when its value is non-empty, so rows can be absent but never reordered. RAM
 * figures come from ActivityManager on Jelly Bean and later, otherwise from parsing /proc/meminfo.
 * Storage figures come from StatFs on the external storage directory, using the long-returning
 * getters from API 18.
 */
package com.leaf.filemaster.info2;

import static android.os.Build.VERSION_CODES.JELLY_BEAN;
import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.leaf.filemaster.base.LeafApplication;
import com.leaf.filemaster.info.model.InfoItem;
import com.leaf.filemaster.util.DisplayUtils;
import com.leaf.filemaster.util.FormatUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import superfile.file.manager.R;

public class DeviceInfoHelper {

    /**
     * Set once from LeafApplication in the constructor and never reassigned.
     */
    private Context context;
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static DeviceInfoHelper instance;

    private DeviceInfoHelper() {
        context = LeafApplication.getAppContext();
    }

    public static DeviceInfoHelper getInstance() {
        if (instance == null) {
            instance = new DeviceInfoHelper();
        }
        return instance;
    }

    /**
     * Type 1 gives the battery rows; any other value, including 0 or a negative number, gives the
     * system rows. Each call builds a new list.
     */
    public List<InfoItem> getInfoList(int type) {
        if (type == 1) {
            return getBatteryInfo();
        } else {
            return getBuildInfo();
        }
    }

    public List<InfoItem> getBuildInfo() {

        List<InfoItem> list = new ArrayList<>();

        InfoItem item;
        //Android Version
        item = new InfoItem();
        item.key = context.getString(R.string.android_version);
        item.value = Build.VERSION.RELEASE;
        // TextUtils.isEmpty is true for both null and "", so a missing release string drops the
        // row rather than showing an empty value.
        if (!TextUtils.isEmpty(item.value))
            list.add(item);
        //API Level
        item = new InfoItem();
        item.key = context.getString(R.string.api_level);
        item.value = String.valueOf(Build.VERSION.SDK_INT);
        if (!TextUtils.isEmpty(item.value))
            list.add(item);

        //Model
        item = new InfoItem();
        item.key = context.getString(R.string.model);
        item.value = Build.MODEL;
        if (!TextUtils.isEmpty(item.value))
            list.add(item);

        //Brand
        item = new InfoItem();
        item.key = context.getString(R.string.brand);
        item.value = Build.BRAND;
        if (!TextUtils.isEmpty(item.value))
            list.add(item);

        //Board
        item = new InfoItem();
        item.key = context.getString(R.string.board);
        item.value = Build.BOARD;
        if (!TextUtils.isEmpty(item.value))
            list.add(item);

        //Imei
        item = new InfoItem();
        item.key = context.getString(R.string.imei);
        // getDeviceId can return null, and in that case the IMEI row is left out.
        item.value = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        if (!TextUtils.isEmpty(item.value))
            list.add(item);

        //ScreenSize
        item = new InfoItem();
        item.key = context.getString(R.string.screen_size);
        // getScreenSize returns null when the computed diagonal is not positive, which leaves this
        // row out.
        item.value = getScreenSize();
        if (!TextUtils.isEmpty(item.value))
            list.add(item);

        //Screen Resolution
        final int[] screenSize = DisplayUtils.getScreenSize();
        // The first two elements are joined with an x; for example 1080 and 1920 give "1080x1920 "
        // followed by the localized pixels word. The string is never empty, so this row is always
        // added.
        final String resolution = screenSize[0] + "x" + screenSize[1] + " " + context.getString(R.string.pixels);
        item = new InfoItem();
        item.key = context.getString(R.string.screen_resolution);
        item.value = resolution;
        if (!TextUtils.isEmpty(item.value))
            list.add(item);

        //Screen Density
        final int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        item = new InfoItem();
        item.key = context.getString(R.string.screen_density);
        // For example 480 gives "480 dpi"; like the resolution, this value is always present.
        item.value = densityDpi + " dpi";
        if (!TextUtils.isEmpty(item.value))
            list.add(item);

        // Both RAM sources return two formatted strings: index 0 is total memory, index 1 is
        // available memory.
        String[] memInfo;
        //Total Ram and Available Ram
        if (Build.VERSION.SDK_INT >= JELLY_BEAN) {
            memInfo = getRamInfo();
        } else {
            memInfo = getRamInfoFromProcfs();
        }
        item = new InfoItem();
        item.key = context.getString(R.string.total_ram);
        // Total RAM; on the procfs path a read failure leaves this as a formatted zero rather than
        // null.
        item.value = memInfo[0];
        if (!TextUtils.isEmpty(item.value))
            list.add(item);
        item = new InfoItem();
        item.key = context.getString(R.string.available_ram);
        item.value = memInfo[1];
        if (!TextUtils.isEmpty(item.value))
            list.add(item);

        //Total Storage and Available Storage
        String[] storageInfo = getStorageInfo();
        // Index 0 is total storage and index 1 is available storage, both already formatted for
        // display.
        item = new InfoItem();
        item.key = context.getString(R.string.internal_storage);
        item.value = storageInfo[0];
        if (!TextUtils.isEmpty(item.value))
            list.add(item);
        item = new InfoItem();
        item.key = context.getString(R.string.available_storage);
        item.value = storageInfo[1];
        if (!TextUtils.isEmpty(item.value))
            list.add(item);

        return list;
    }

    /**
     * Builds rows for health, level, power source, status, technology, temperature and voltage in
     * that order, all taken from one snapshot of the battery broadcast.
     */
    public List<InfoItem> getBatteryInfo() {

        List<InfoItem> list = new ArrayList<>();

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver nothing stays registered; the call only returns the last sticky
        // battery broadcast, which supplies every value read below.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);

        // Multiplying by 100f first makes the division floating point, so level 45 with scale 50
        // gives 4500 / 50 = 90.0 instead of truncating to 0. If both extras are missing, -1 / -1
        // yields 100.
        final float batteryPct = 100f * batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The cast truncates toward zero, so 89.9 shows as 89.
        int level = ((int) batteryPct);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so the status row reads charging while the battery is
        // full and plugged in.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // The plugged value is 0 when running on battery, which matches none of the three flags
        // and falls through to the battery label below.
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        boolean wireCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        // Stays null for any health code not listed in the switch, including the -1 default, so
        // the health row is then omitted.
        String healthStr = null;
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                healthStr = context.getString(R.string.unknown);
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthStr = context.getString(R.string.good);
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthStr = context.getString(R.string.overHeat);
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthStr = context.getString(R.string.dead);
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthStr = context.getString(R.string.over_voltage);
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthStr = context.getString(R.string.unspecified_failure);
                break;
            case BatteryManager.BATTERY_HEALTH_COLD:
                healthStr = context.getString(R.string.cold);
                break;
        }

        String technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        // The extra is in tenths of a degree Celsius; multiplying by 10 and dividing by 100
        // amounts to dividing by 10, so 312 becomes 3120, then 31.2. A missing extra gives -0.1.
        float temperature = (float) (batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) * 10) / 100;
        // Millivolts; 4200 is later shown as "4200" followed by the localized unit string.
        int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        batteryStatus.getStringExtra(BatteryManager.EXTRA_ICON_SMALL);

        Log.d("InfosDataHelper", "home batteryPct: " + batteryPct + " isCharging:" + isCharging + " usbCharge:" + usbCharge + " acCharge:" + acCharge + " wireCharge:" + wireCharge);

        InfoItem item;
        //Health
        item = new InfoItem();
        item.key = context.getString(R.string.health);
        item.value = healthStr;
        if (!TextUtils.isEmpty(item.value))
            list.add(item);
        //Level
        item = new InfoItem();
        item.key = context.getString(R.string.level);
        // Always non-empty, so the level row is always present.
        item.value = level + "%";
        if (!TextUtils.isEmpty(item.value))
            list.add(item);
        //Power Source
        item = new InfoItem();
        item.key = context.getString(R.string.power_source);
        // AC is checked first, then USB, then wireless; only one can match since each compares the
        // same plug value.
        if (acCharge) {
            item.value = context.getString(R.string.ac_charger);
        } else if (usbCharge) {
            item.value = context.getString(R.string.usb_port);
        } else if (wireCharge) {
            item.value = context.getString(R.string.wire_charger);
        } else {
            // Used for a plug value of 0, -1 or any code not matched above.
            item.value = context.getString(R.string.battery);
        }
        if (!TextUtils.isEmpty(item.value))
            list.add(item);
        //Status
        item = new InfoItem();
        item.key = context.getString(R.string.status);
        if (isCharging) {
            item.value = context.getString(R.string.charging);
        } else {
            item.value = context.getString(R.string.disCharging);
        }
        if (!TextUtils.isEmpty(item.value))
            list.add(item);
        //Technology
        item = new InfoItem();
        item.key = context.getString(R.string.technology);
        // The technology extra can be null, in which case this row is left out.
        item.value = technology;
        if (!TextUtils.isEmpty(item.value))
            list.add(item);
        //Temperature
        item = new InfoItem();
        item.key = context.getString(R.string.temperature);
        // Always non-empty, so the temperature row appears even when the extra was missing.
        item.value = temperature + "°C";
        if (!TextUtils.isEmpty(item.value))
            list.add(item);
        //Voltage
        item = new InfoItem();
        item.key = context.getString(R.string.voltage);
        item.value = voltage + context.getString(R.string.mv);
        if (!TextUtils.isEmpty(item.value))
            list.add(item);

        return list;
    }

    /**
     * Takes the diagonal from pixel width and height, each divided by densityDpi. For 1080x1920 at
     * 480 dpi this gives 2.25 and 4.0 inches, squares summing to 21.0625, and a diagonal of about
     * 4.589, shown as "4.59".
     */
    private String getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int densityDpi = metrics.densityDpi;

        double x = Math.pow((double) width / densityDpi, 2);
        double y = Math.pow((double) height / densityDpi, 2);
        double diagonal = Math.sqrt(x + y);

        // A width and height of zero give a diagonal of 0, so null is returned and the caller
        // drops the row.
        if (diagonal > 0){
            return formatInches(diagonal) + " " + context.getString(R.string.inches);
        }
        return null;
    }

    /**
     * The "#.00" pattern always prints two decimals and no leading zero below one, so 4.589 gives
     * "4.59" and 0.5 gives ".50"; separators follow the default locale.
     */
    public String formatInches(double inches) {
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        return decimalFormat.format(inches);
    }

    /**
     * MemoryInfo.totalMem exists only from Jelly Bean, which is why getBuildInfo calls this only
     * at that level or above.
     */
    @TargetApi(JELLY_BEAN)
    private String[] getRamInfo() {
        String[] memInfo = new String[2];
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        long totalMem = mi.totalMem;
        long availableMem = mi.availMem;
        memInfo[0] = FormatUtils.formatFileSize(context, totalMem);
        memInfo[1] = FormatUtils.formatFileSize(context, availableMem);

        return memInfo;
    }

    /**
     * Reads /proc/meminfo line by line. MemTotal gives the total, and the sum of MemFree, Buffers,
     * Cached and SwapFree is treated as available memory; all values are in kB.
     */
    private String[] getRamInfoFromProcfs() {
        String[] memInfo = new String[2];
        long totalMem = 0, availableMem = 0;
        // find scans from the start of the line and the letter run is greedy, so "SwapCached: 100"
        // yields the name SwapCached and is not counted as Cached. Names with parentheses, such as
        // "Active(anon)", match nothing and are skipped.
        Pattern p = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)");
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = p.matcher(line);
                if (m.find()) {
                    String name = m.group(1);
                    String val = m.group(2);
                    if (name.equalsIgnoreCase("MemTotal")) {//kb
                        totalMem = Long.parseLong(val);
                        continue;
                    }
                    if (name.equalsIgnoreCase("MemFree") ||
                            name.equalsIgnoreCase("Buffers") ||
                            name.equalsIgnoreCase("Cached") ||
                            name.equalsIgnoreCase("SwapFree")) {
                        availableMem += Long.parseLong(val);
                        continue;
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Converts kB to bytes, so 2048000 kB becomes 2097152000 bytes before formatting.
        memInfo[0] = FormatUtils.formatFileSize(context, totalMem * 1024);//kb转b
        memInfo[1] = FormatUtils.formatFileSize(context, availableMem * 1024);//kb转b
        return memInfo;
    }

    /**
     * Measures the external storage directory with StatFs; available blocks are those free to the
     * app, not every free block.
     */
    public String[] getStorageInfo() {
        String[] storageInfo = new String[2];
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long blockSize, blockCount, availableBlocks;
        if (Build.VERSION.SDK_INT >= JELLY_BEAN_MR2) {//api=18 4.3
            blockSize = statFs.getBlockSizeLong();
            blockCount = statFs.getBlockCountLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            blockCount = statFs.getBlockCount();
            availableBlocks = statFs.getAvailableBlocks();
        }
        // The block variables are long, so the product is taken in long even on the int-getter
        // path; 4096 × 3000000 = 12288000000 would overflow int.
        long totalStorage = blockSize * blockCount;
        long availableStorage = blockSize * availableBlocks;
        storageInfo[0] = FormatUtils.formatFileSize(context, totalStorage);
        storageInfo[1] = FormatUtils.formatFileSize(context, availableStorage);
        return storageInfo;
    }

    //[0] totalStorage；[1] availableStorage
    public long[] getStorageSizes() {
        // Same computation as getStorageInfo but returns raw byte counts, unformatted, for callers
        // that need numbers.
        long[] storageSizes = new long[2];
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long blockSize, blockCount, availableBlocks;
        if (Build.VERSION.SDK_INT >= JELLY_BEAN_MR2) {//api=18 4.3
            blockSize = statFs.getBlockSizeLong();
            blockCount = statFs.getBlockCountLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            blockCount = statFs.getBlockCount();
            availableBlocks = statFs.getAvailableBlocks();
        }

        long totalStorage = blockSize * blockCount;
        long availableStorage = blockSize * availableBlocks;

        storageSizes[0] = totalStorage;
        storageSizes[1] = availableStorage;
        return storageSizes;
    }

}
