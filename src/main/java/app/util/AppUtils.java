/*
 * Static helpers shared across screens: string and address checks, date and timestamp conversion,
 * intent filters for broadcast receivers, permission lookups, and scaling of ECG sample series for
 * drawing. Layout measurements go through one private SharedPreferences file, "newPref":
 * saveLayoutMetrics writes the unit heights and the aspect ratio, and getOneUnitHeight,
 * getMiniEmptyPanelOneUnitHeight and isTallScreen read them back, with zero defaults until a value
 * is stored. removeOneUnitHeight clears the key that gates saveLayoutMetrics, so the next call
 * measures again. Timestamps are epoch-millisecond strings: getFutureTimestamp produces them and
 * isExpired compares them with the current time.
 */
package app.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.brilerio.qtecg.SummaryLongTermRecordActivity;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.file.ECGData;
import com.brilerio.qtecg.profile.Patient;
import com.brilerio.qtecg.server.LoginObject;
import com.brilerio.qtecg.server.User;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.ecg.LeadType;
import app.ecg.ScreenInfo;
import app.session.SessionManager;

public class AppUtils {
    private static final String TAG = "z";

    public static Boolean alwaysTrue() {
        return(true);
    }

    /**
     * The timestamp is an epoch-millisecond string such as the one getFutureTimestamp returns. A
     * null or empty value counts as expired, a value equal to the current time also counts as
     * expired, and a non-numeric value throws NumberFormatException.
     */
    public static boolean isExpired(String timestamp){
        if (TextUtils.isEmpty(timestamp)) {
            return true;
        }

        return Long.parseLong(timestamp) <= new Date().getTime();
    }

    static String IPV4_REGEX =
            "(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])\\.){3}"
                    + "([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])";

    /**
     * Only the full form with eight groups of one to four hex digits matches; a compressed address
     * containing "::" does not.
     */
    static String IPV6_REGEX =
            "((([0-9a-fA-F]){1,4})\\:){7}" + "([0-9a-fA-F]){1,4}";

    /**
     * Both patterns are compiled on each call, and matches() requires the whole string to fit, so
     * surrounding spaces make the check fail. A null argument throws NullPointerException inside
     * matcher().
     */
    public static boolean isValidIpAddress(String ipAddress) {
        Pattern pattern1 = Pattern.compile(IPV4_REGEX);
        Pattern pattern2 = Pattern.compile(IPV6_REGEX);

        return pattern1.matcher(ipAddress).matches() || pattern2.matcher(ipAddress).matches();
    }

    /**
     * Rows are bands of ScreenInfo.screenSize in quarters, each extended by 500 below. For
     * example, with a screenSize of 2000, row 2 is visible for y from 500 up to 1499. Row 4 also
     * counts as visible for y at or below 500. Non-standard leads are always visible, and any row
     * other than 1 to 4 is never visible.
     */
    public static boolean isPositionVisible(int yPosition, LeadType item) {
        if (!item.isStandard()) {
            return true;
        }

        if (item.getRow() == 1) {
            return yPosition < (ScreenInfo.screenSize /4) + 500;
        }
        if (item.getRow() == 2) {
            return yPosition >= (ScreenInfo.screenSize /4) && yPosition < (ScreenInfo.screenSize /2) + 500;
        }
        if (item.getRow() == 3) {
            return yPosition >= (ScreenInfo.screenSize /2) && yPosition < ((ScreenInfo.screenSize * 0.75) + 500);
        }
        if (item.getRow() == 4) {
            return (yPosition >= (ScreenInfo.screenSize * 0.75) && yPosition < ScreenInfo.screenSize) || yPosition <= 500;
        }

        return false;
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }
    /**
     * extractHost returns an empty string for a malformed URL, so two malformed URLs compare as
     * the same host.
     */
    public static boolean isSameHost(String urlStr1, String urlStr2) {
        return extractHost(urlStr1).equals(extractHost(urlStr2));
    }

    /**
     * The ratio is stored by saveLayoutMetrics. Until that runs, the 0.0 default keeps the result
     * false.
     */
    public static boolean isTallScreen(Context context) {
        SharedPreferences pref = context.getSharedPreferences("newPref", Context.MODE_PRIVATE);
        if (null == pref) {
            return false;
        }

        return pref.getFloat("screenAspectRatioKey", 0.0f) >= 1.7;
    }
    /**
     * Receivers registered with this filter get only broadcasts whose action string matches one of
     * these five exactly.
     */
    public static IntentFilter createAnalysisResultFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_RESULT_AVAILABLE");
        filter.addAction("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_RESULT_RETRY");
        filter.addAction("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_SID_AVAILABLE");
        filter.addAction("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_RESULT_CANCEL");
        filter.addAction("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_REPORT_AVAILABLE");

        return filter;
    }

    public static IntentFilter createBluetoothStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    public static IntentFilter createBondStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return filter;
    }

    public static IntentFilter createPatientRetrievalFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brilerio.qtecg.file.ACTION_PATIENTS_RETRIEVAL");
        return filter;
    }
    /**
     * A new formatter is built on every call, so no SimpleDateFormat instance is shared between
     * threads. Unparseable input is logged and returns null, so callers must check the result.
     */
    public static Date parseDate(String dateStr, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            Log2.debug(TAG, "parseDate error:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static void resetCurrentPatient(){
        Patient.sCurrentPatient = new Patient();
    }

    /**
     * False for null or empty input, and false when there is leading or trailing whitespace. For
     * example, "a " gives false.
     */
    public static boolean isTrimmed(String value) {
        return !TextUtils.isEmpty(value) && value.equals(value.trim()); // Input was trimmed or not
    }

    /**
     * True on a device whose smallest width is that of a tablet (600 dp or more).
     */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void setupActivity(Activity activity) {
        boolean shouldBeLandscape = activity.getResources().getBoolean(R.bool.large_layout) || alwaysTrue() || (activity instanceof SummaryLongTermRecordActivity && !activity.getResources().getBoolean(R.bool.large_layout));

        if (shouldBeLandscape) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    /**
     * The work runs only while no unit height is stored (getOneUnitHeight returns 0), so the
     * metrics are written once until removeOneUnitHeight clears them. It also skips portrait calls
     * where the measured width is less than the height, and other calls where the height is less
     * than the width. The layout must already be measured, or width and height are 0.
     */
    public static void saveLayoutMetrics(Context context, ViewGroup layout, boolean isPortrait) {
        if (null == context || null == layout || 0 != getOneUnitHeight(context)) {
            return;
        }

        int w = layout.getMeasuredWidth();
        int h = layout.getMeasuredHeight();
        if ((isPortrait && w < h) || (!isPortrait && h < w))
            return;

        saveUnitHeights(context, isPortrait, h, w);

        // For example, a non-portrait call with w = 800 and h = 1200 stores a unit height of 800,
        // a mini panel height of 200 and an aspect ratio of about 0.67.
        float aspectRatio = (float)w / h;
        saveScreenAspectRatio(context, aspectRatio);
    }

    public static float multiply(float x, float y) {
        return x * y;
    }

    /**
     * The text part is decoded with the platform default charset, and the hex part follows on a
     * new line with each byte as two uppercase digits and a space. For example, the bytes 0x41
     * 0x42 give "AB\n41 42 ". Null or empty input returns null.
     */
    public static String bytesToDebugString(byte[] bytes) {
        if (bytes == null || bytes.length <= 0)
            return null;

        StringBuilder hexString = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            hexString.append(String.format("%02X ", b));
        }
        String text = new String(bytes); // Creating a string of the data
        text += "\n" + hexString.toString(); // Adding newline and hexadecimal representation
        return text;
    }

    /**
     * Integer division truncates both values. In portrait the unit is a quarter of the height;
     * otherwise it is the full width. The mini panel value is half the height minus the width, and
     * it turns negative when the width is larger.
     */
    private static void saveUnitHeights(Context context, boolean isPortrait, int h, int w) {
        saveOneUnitHeight(context, isPortrait ? h / 4 : w);
        saveMiniEmptyPanelOneUnitHeight(context, (h-w)/2);
    }

    /**
     * A return of 0 means nothing is stored yet, and saveLayoutMetrics relies on that.
     */
    public static int getOneUnitHeight(Context context) {
        SharedPreferences pref = context.getSharedPreferences("newPref", Context.MODE_PRIVATE);
        if (null == pref) {
            return 0;
        }

        return pref.getInt("oneunitheightKey", 0);
    }

    /**
     * apply() writes asynchronously, but a following get on the same preferences file sees the new
     * value at once.
     */
    public static void saveOneUnitHeight(Context context, int oneUintHeight) {
        SharedPreferences pref = context.getSharedPreferences("newPref", Context.MODE_PRIVATE);
        if (null == pref) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("oneunitheightKey", oneUintHeight);
        editor.apply();
    }

    public static int getMiniEmptyPanelOneUnitHeight(Context context) {
        SharedPreferences pref = context.getSharedPreferences("newPref", Context.MODE_PRIVATE);
        if (null == pref) {
            return 0;
        }

        return pref.getInt("miniEmptyPanelOneunitheightKey", 0);
    }

    public static void saveMiniEmptyPanelOneUnitHeight(Context context, int height) {
        SharedPreferences pref = context.getSharedPreferences("newPref", Context.MODE_PRIVATE);
        if (null == pref) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("miniEmptyPanelOneunitheightKey", height);
        editor.apply();
    }

    public static void saveScreenAspectRatio(Context context, float screenAspectRatio) {
        SharedPreferences pref = context.getSharedPreferences("newPref", Context.MODE_PRIVATE);
        if (null == pref) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("screenAspectRatioKey", screenAspectRatio);
        editor.apply();
    }

    public static float getDisplayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static void removeOneUnitHeight(Context context) {
        SharedPreferences pref = context.getSharedPreferences("newPref", Context.MODE_PRIVATE);
        if (null == pref) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("oneunitheightKey");
        editor.apply();
    }

    public static void removeMiniEmptyPanelOneUnitHeight(Context context) {
        SharedPreferences pref = context.getSharedPreferences("newPref", Context.MODE_PRIVATE);
        if (null == pref) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("miniEmptyPanelOneunitheightKey");
        editor.apply();
    }

    public static IntentFilter createPatientChangeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brilerio.qtecg.file.ACTION_PATIENT_CREATED");
        filter.addAction("com.brilerio.qtecg.file.ACTION_PATIENT_UPDATED");
        return filter;
    }

    public static IntentFilter createAuthCompletedFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED");
        return filter;
    }

    public static void clearLoginInfo() {
        LoginObject.sId = null;
        LoginObject.sName = null;
        LoginObject.sIsPatient = false;
    }

    /**
     * Passes an xOffset of 0, so the series is scaled and shifted to a minimum of 5.
     */
    public static List<Double> scaleSeries(List<Double> pointList, double yOffset) {
        return scaleSeriesWithOffset(pointList, 0, yOffset);
    }

    /**
     * The median of the input is rounded toward zero to a multiple of 20 and then lowered by 60;
     * for example, 137 becomes 60. Each point becomes (point - median) / 4 * yOffset + xOffset. A
     * yOffset of 1 returns right after that step. Otherwise the xOffset is removed again and the
     * series is shifted so its minimum becomes 5 + xOffset. For example, with a rounded median of
     * 60, yOffset 2 and xOffset 0, the points 100 and 140 become 20 and 40, then 5 and 25.
     */
    public static List<Double> scaleSeriesWithOffset(List<Double> pointList, double xOffset, double yOffset) {
        if (null == pointList) {
            return null;
        }
        List<Double> newYList = new ArrayList<>();

        Double[] medianArray = new Double[pointList.size()];
        pointList.toArray(medianArray);
        double median = MedianFinder.median(medianArray);
        median = (median - (median % 20)) - 60;

        // Only the read loop holds the list's lock; the toArray copy above runs without it.
        synchronized (pointList) {
            for (double point : pointList) {
                newYList.add((point - median) / 4 * yOffset + xOffset);
            }
        }

        if (yOffset == 1) {
            return newYList;
        }
        if (xOffset != 0) {
            int i = 0;
            // set() replaces elements without structural change, so writing to newYList while
            // iterating it does not throw ConcurrentModificationException.
            for (double val : newYList) {
                newYList.set(i++, val - xOffset);
            }
        }

        // Collections.min throws NoSuchElementException on an empty list, which is reachable here
        // when the input is empty and yOffset is not 1.
        double min = Collections.min(newYList);
        int i = 0;
        for (Double it : newYList) {
            newYList.set(i++, it - min + 5 + xOffset);
        }

        return newYList;
    }

    /**
     * Returns true if any of the twelve lead values has a magnitude above 399000.0. A null record
     * counts as no overflow.
     */
    public static boolean hasLeadOverflow(ECGData readECG) {
        if (null == readECG) {
            return false;
        }
        return Math.abs(readECG.getaVF()) > 399000.0 || Math.abs(readECG.getaVL()) > 399000.0
                || Math.abs(readECG.getaVR()) > 399000.0 || Math.abs(readECG.getL1()) > 399000.0
                || Math.abs(readECG.getL2()) > 399000.0 || Math.abs(readECG.getL3()) > 399000.0
                || Math.abs(readECG.getV1()) > 399000.0 || Math.abs(readECG.getV2()) > 399000.0
                || Math.abs(readECG.getV3()) > 399000.0 || Math.abs(readECG.getV4()) > 399000.0
                || Math.abs(readECG.getV5()) > 399000.0 || Math.abs(readECG.getV6()) > 399000.0;
    }
    public static String formatDate(Date date){
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        return dateFormat.format(date);
    }

    /**
     * Empty or null input falls back to the default patient's birth date, and the result is still
     * null if that string does not parse as MM/dd/yyyy.
     */
    public static Date parseBirthDate(String dob) {
        String date = TextUtils.isEmpty(dob) ? Patient.getDefaultPatient().getDob() : dob;
        return parseDate(date, "MM/dd/yyyy");
    }

    /**
     * The input is a lifetime in seconds. For example, "3600" gives the current epoch milliseconds
     * plus 3,600,000, as a string. Empty input returns an empty string, which isExpired treats as
     * expired.
     */
    public static String getFutureTimestamp(String expiresIn) {
        if (TextUtils.isEmpty(expiresIn)) {
            return "";
        }
        Date localDate = new Date();
        // The multiplication is done in long. A non-numeric value throws NumberFormatException.
        long futureTimestamp = localDate.getTime() + Integer.parseInt(expiresIn) * 1000L;
        Date futureDate = new Date(futureTimestamp);
        return String.valueOf(futureDate.getTime());
    }

    /**
     * The result is the epoch-millisecond time of ten seconds ago moved forward by one calendar
     * month. The month step follows calendar rules, so Jan 31 moves to the last day of February.
     */
    public static String getSearchStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, -10);
        calendar.add(Calendar.MONTH, 1);
        Date date = calendar.getTime();
        long timestamp = date.getTime();
        return String.valueOf(timestamp);
    }

    /**
     * Only the clock time is formatted, so the result wraps past midnight. For example, an offset
     * of 90 seconds at 23:59:30 gives "00:01:00".
     */
    public static String formatTimeOffset(long offsetSeconds) {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.getDefault());
        return LocalDateTime.now().plusSeconds(offsetSeconds).format(fmt);
    }

    public static String getApiBaseUrl() {
       return "https://api.example/";
    }

    /**
     * Returns an empty string when the URL is malformed, after printing the stack trace.
     */
    public static String extractHost(String urlStr) {
        String host = "";
        try {
            URL url = new URL(urlStr);
            host = url.getHost();
        } catch (MalformedURLException e){
            e.printStackTrace();
        }
        return host;
    }

    public static void hideKeyboard(Activity context) {
        if (context == null) return;
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view, a fresh View supplies the token for the hide request.
        View currentView = context.getCurrentFocus();
        if (currentView == null)
            currentView = new View(context);
        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(currentView
                    .getWindowToken(), 0);
    }

    public static boolean hasContent(String url) {
        return !TextUtils.isEmpty(url);
    }

    /**
     * The permission strings come from the stored session and must equal the constant exactly. A
     * null or empty list means no permission.
     */
    public static boolean hasLongTermRecordingPermission(Context context) {
        SessionManager sessionManager = new SessionManager(context);
        List<String> permissionList = sessionManager.getPermissions();

        if (permissionList == null || permissionList.isEmpty()) {
            return false;
        }

        for (String permission : permissionList) {
            if (permission.equals(User.PERMISSION_LONG_TERM_RECORDING)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPeriodicRecordingPermission(Context context) {
        SessionManager sessionManager = new SessionManager(context);
        List<String> permissionList = sessionManager.getPermissions();

        if (permissionList == null || permissionList.isEmpty()) {
            return false;
        }

        for (String permission : permissionList) {
            if (permission.equals(User.PERMISSION_PERIODIC_RECORDING)) {
                return true;
            }
        }
        return false;
    }
    public static boolean hasArbitraryRecordingPermission(Context context) {
        SessionManager sessionManager = new SessionManager(context);
        List<String> permissionList = sessionManager.getPermissions();

        if (permissionList == null || permissionList.isEmpty()) {
            return false;
        }

        for (String permission : permissionList) {
            if (permission.equals(User.PERMISSION_ARBITRARY_RECORDING)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAllowed() {
        return true;
    }

    /**
     * The character class covers the code points U+4E00 to U+9FA5 of the CJK Unified Ideographs
     * block. find() returns true when at least one such character occurs anywhere in the text.
     */
    public static boolean containsChinese(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");

        return pattern.matcher(text).find();
    }
}
