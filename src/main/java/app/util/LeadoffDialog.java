/*
 * Shows a non-cancelable dialog marking which of ten lead-off flags are set, drawn in either a
 * strip layout or a cable layout held in a ViewFlipper. Two chips toggle between IEC and AHA
 * artwork and between strip and cable views; both choices are saved in SharedPreferences and read
 * back in the constructor. Callers feed flag arrays to updateLeadoffStatus, then call
 * showLeadOffDialog, which builds the dialog once on the UI thread and later only reshows and
 * refreshes it. After allowDisplay, set flags collect in pendingFlags and an in-activity card is
 * shown instead of the dialog, until reset.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.google.android.material.chip.Chip;
import com.brilerio.qtecg.delegate.R;

public class LeadoffDialog {
    private static final String logTag = "u";
    private AlertDialog dialog;
    private ViewFlipper flipper;
    private Activity activity;
    private View stripView;
    private View cableView;
    private ImageView stripBackground;
    private ImageView rightArmStrip;
    private ImageView leftArmStrip;
    private ImageView leftLegStrip;
    private ImageView stripManImage;
    private ImageView cableBackground;
    private ImageView cableManImage;
    private Chip ahaChip;
    private Chip stripChip;
    /**
     * Ten flags from the last accepted updateLeadoffStatus call, held as the same array object the
     * caller passed in.
     */
    private boolean[] leadOffFlags = new boolean[10];
    /**
     * True when any flag was set in the last update; while it is false, every drawing method
     * treats all ten flags as set.
     */
    private boolean leadOff = false;
    private boolean iecMode = false;
    private boolean cableMode = false;
    /**
     * When set, showLeadOffDialog shows the activity's lead_off_card instead of the dialog, and
     * flagged leads accumulate in pendingFlags.
     */
    private boolean allowDisplay = false;
    /**
     * Lets allowDisplay survive reset once keepAllowedFlag has been called.
     */
    private boolean keepAllowed = false;
    private boolean tabletMode;
    /**
     * Union of leads flagged while allowDisplay was set; entries only turn true, reset alone
     * clears them, and getLeadOff hands out this array.
     */
    private boolean[] pendingFlags = new boolean[10];

    /**
     * Only reads the two saved display choices; the views are built later, by the first
     * createDialog.
     */
    public LeadoffDialog(Activity activity, boolean tabletMode) {
        this.activity = activity;
        this.tabletMode = tabletMode;
        this.iecMode = loadIecMode(activity);
        this.cableMode = loadCableMode(activity);
    }

    private void updateCableImages() {
        if (cableView == null) {
            return;
        }
        // With no lead off the local array is filled with true, so index 8 picks the image with
        // the _rl suffix.
        boolean[] flags = new boolean[10];
        if (leadOff) {
            flags = leadOffFlags;
        } else {
            for (int i = 0; i < 10; i++) {
                flags[i] = true;
            }
        }
        if (iecMode) {
            cableBackground.setBackgroundResource(R.mipmap.bg_cable_iec);
            cableManImage.setBackgroundResource(R.mipmap.bg_check_cables_iec);
            if (flags[8]) {
                cableManImage.setBackgroundResource(R.mipmap.bg_check_cables_iec_rl);
            }
        } else {
            cableBackground.setBackgroundResource(R.mipmap.bg_cable);
            cableManImage.setBackgroundResource(R.mipmap.bg_check_cables);
            if (flags[8]) {
                cableManImage.setBackgroundResource(R.mipmap.bg_check_cables_rl);
            }
        }
    }

    /**
     * Each lead gets an icon pair, icon_check for a set flag and icon_ok otherwise; with no lead
     * off all ten get icon_check.
     */
    private void updateCheckIcons(View parentView) {
        int k = 0;
        if (parentView == null) {
            return;
        }
        final boolean[] isOn;
        if (leadOff) {
            isOn = leadOffFlags;
        } else {
            isOn = new boolean[10];
            for (int i = 0; i < 10; i++) {
                isOn[i] = true;
            }
        }
        // Walks all 10 flags in step with ResourceIds.iconResIds and labelResIds. Those arrays
        // need at least 10 entries and the matching views must exist in parentView.
        for (boolean t : isOn) {
            final ImageView iconLeft = parentView.findViewById(ResourceIds.iconResIds[k]);
            final ImageView iconRight = parentView.findViewById(ResourceIds.labelResIds[k++]);
            iconLeft.setBackgroundResource(t ? R.mipmap.icon_check : R.mipmap.icon_ok);
            iconRight.setBackgroundResource(t ? R.mipmap.icon_check : R.mipmap.icon_ok);
        }
    }

    /**
     * Both settings share one preferences file under the keys CABLE and IEC; apply writes them
     * asynchronously.
     */
    private static void saveCableMode(Activity a, boolean b) {
        final SharedPreferences.Editor editor = a.getSharedPreferences("LeadoffViewDisplayTypePrefsFile", Context.MODE_PRIVATE).edit();
        editor.putBoolean("CABLE", b);
        editor.apply();
    }

    private static void saveIecMode(Activity a, boolean b) {
        final SharedPreferences.Editor editor = a.getSharedPreferences("LeadoffViewDisplayTypePrefsFile", Context.MODE_PRIVATE).edit();
        editor.putBoolean("IEC", b);
        editor.apply();
    }

    /**
     * Index 8 selects the _rl figure, indexes 7, 6 and 9 choose the flagged or plain leftArmStrip,
     * leftLegStrip and rightArmStrip images, and the rest set the background. In each pair the IEC
     * call comes after the AHA call, so it wins when iecMode is set.
     */
    private void updateStripImages() {
        if (stripView == null) {
            return;
        }
        boolean[] b = new boolean[10];
        if (leadOff) {
            b = leadOffFlags;
        } else {
            for (int i = 0; i < 10; i++) {
                b[i] = true;
            }
        }
        if (iecMode) {
            stripManImage.setBackgroundResource(R.mipmap.bg_check_strips_iec);
            if (b[8]) {
                stripManImage.setBackgroundResource(R.mipmap.bg_check_strips_iec_rl);
            }
        } else {
            stripManImage.setBackgroundResource(R.mipmap.bg_check_strips);
            if (b[8]) {
                stripManImage.setBackgroundResource(R.mipmap.bg_check_strips_rl);
            }
        }

        if (b[7]) {
            leftArmStrip.setBackgroundResource(R.mipmap.bg_strip_la_1);
            if (iecMode) {
                leftArmStrip.setBackgroundResource(R.mipmap.bg_strip_iec_l_1);
            }
        } else {
            leftArmStrip.setBackgroundResource(R.mipmap.bg_strip_la);
            if (iecMode) {
                leftArmStrip.setBackgroundResource(R.mipmap.bg_strip_iec_l);
            }
        }
        if (b[6]) {
            leftLegStrip.setBackgroundResource(R.mipmap.bg_strip_ll_1);
            if (iecMode) {
                leftLegStrip.setBackgroundResource(R.mipmap.bg_strip_iec_f_1);
            }
        } else {
            leftLegStrip.setBackgroundResource(R.mipmap.bg_strip_ll);
            if (iecMode) {
                leftLegStrip.setBackgroundResource(R.mipmap.bg_strip_iec_f);
            }
        }
        if (b[9]) {
            rightArmStrip.setBackgroundResource(R.mipmap.bg_strip_ra_1);
            if (iecMode) {
                rightArmStrip.setBackgroundResource(R.mipmap.bg_strip_iec_r_1);
            }
        } else {
            rightArmStrip.setBackgroundResource(R.mipmap.bg_strip_ra);
            if (iecMode) {
                rightArmStrip.setBackgroundResource(R.mipmap.bg_strip_iec_r);
            }
        }
        // Bit 1: any of leads 8, 0, 1, 2 flagged; bit 2: any of leads 3, 4, 5 flagged
        int res = 0;
        if (b[8] || b[0] || b[1] || b[2]) {
            res += 1;
        }
        if (b[3] || b[4] || b[5]) {
            res += 2;
        }
        // Example: b[0] and b[4] set gives res 3, so the background is bg_strip_3 (bg_strip_iec_3
        // in IEC mode); with b[8] also set it becomes bg_strip_4. No flag among 0 to 5 and 8 gives
        // res 0 and the default.
        switch (res) {
            case 1: {
                stripBackground.setBackgroundResource(R.mipmap.bg_strip_1);
                if (iecMode) {
                    stripBackground.setBackgroundResource(R.mipmap.bg_strip_iec_1);
                }
                break;
            }
            case 2: {
                stripBackground.setBackgroundResource(R.mipmap.bg_strip_2);
                if (iecMode) {
                    stripBackground.setBackgroundResource(R.mipmap.bg_strip_iec_2);
                }
                break;
            }
            case 3: {
                if (iecMode) {
                    stripBackground.setBackgroundResource(R.mipmap.bg_strip_iec_3);
                    if (b[8]) {
                        stripBackground.setBackgroundResource(R.mipmap.bg_strip_iec_4);
                    }
                } else {
                    stripBackground.setBackgroundResource(R.mipmap.bg_strip_3);
                    if (b[8]) {
                        stripBackground.setBackgroundResource(R.mipmap.bg_strip_4);
                    }
                }
                break;
            }
            default: {
                stripBackground.setBackgroundResource(R.mipmap.bg_strip);
                if (iecMode) {
                    stripBackground.setBackgroundResource(R.mipmap.bg_strip_iec);
                }
                break;
            }
        }
    }

    /**
     * Removes both saved choices, so the next LeadoffDialog constructed starts in AHA and strip
     * mode, the defaults the load methods return; this instance's fields are not changed.
     */
    public static void clearPreferences(Activity a) {
        final SharedPreferences.Editor editor = a.getSharedPreferences("LeadoffViewDisplayTypePrefsFile", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    private static boolean loadCableMode(final Activity a) {
        final SharedPreferences settings = a.getSharedPreferences("LeadoffViewDisplayTypePrefsFile", Context.MODE_PRIVATE);
        return settings.getBoolean("CABLE", false);
    }

    private static boolean loadIecMode(final Activity a) {
        final SharedPreferences settings = a.getSharedPreferences("LeadoffViewDisplayTypePrefsFile", Context.MODE_PRIVATE);
        return settings.getBoolean("IEC", false);
    }



    /**
     * Needs flipper set first. The strip view is added before the cable view, so child 0 is strip
     * and child 1 is cable, and one showNext reaches the cable view when cableMode was saved as
     * true.
     */
    private void setupViews(View rootView) {
        ahaChip = rootView.findViewById(R.id.chipAHA);
        ahaChip.setText(iecMode ? R.string.iec : R.string.aha);
        ahaChip.setOnCloseIconClickListener(this::onAhaCloseClick);
        ahaChip.setOnClickListener(this::onAhaClick);
        stripChip = rootView.findViewById(R.id.chipStrip);
        stripChip.setText(cableMode ? R.string.cable : R.string.strip);
        stripChip.setOnCloseIconClickListener(this::onStripCloseClick);
        stripChip.setOnClickListener(this::onStripClick);
        stripView = View.inflate(activity, R.layout.strip_layout, null);
        stripBackground = stripView.findViewById(R.id.bg_strip);
        rightArmStrip = stripView.findViewById(R.id.bg_strip_ra);
        leftArmStrip = stripView.findViewById(R.id.bg_strip_la);
        leftLegStrip = stripView.findViewById(R.id.bg_strip_ll);

        stripManImage = stripView.findViewById(R.id.img_man);
        stripView.setId(R.id.leadoff_strip_view);
        updateCheckIcons(stripView);
        updateStripImages();
        flipper.addView(stripView);
        cableView = View.inflate(activity, R.layout.cable_layout, null);
        cableBackground = cableView.findViewById(R.id.bg_cable);
        cableManImage = cableView.findViewById(R.id.img_man);
        cableView.setId(R.id.leadoff_cable_view);
        updateCheckIcons(cableView);
        updateCableImages();
        flipper.addView(cableView);
        if (cableMode) {
            flipper.showNext();
        }
    }

    /**
     * Needs the activity layout to contain lead_off_card.
     */
    private void hideLeadOffCard() {
        View card = activity.findViewById(R.id.lead_off_card);
        card.setVisibility(View.INVISIBLE);
    }

    /**
     * Both AHA chip listeners make the same toggle: the chip stays checked, iecMode flips and is
     * saved, the label follows, and the shown view is redrawn.
     */
    private void onAhaCloseClick(View view) {
        ahaChip.setChecked(true);
        if (iecMode) {
            iecMode = false;
            saveIecMode(activity, false);
        } else {
            iecMode = true;
            saveIecMode(activity, true);
        }
        ahaChip.setText(iecMode ? R.string.iec : R.string.aha);
        refreshViews();
    }

    private void onAhaClick(View view) {
        ahaChip.setChecked(true);
        if (iecMode) {
            iecMode = false;
            saveIecMode(activity, false);
        } else {
            iecMode = true;
            saveIecMode(activity, true);
        }
        ahaChip.setText(iecMode ? R.string.iec : R.string.aha);
        refreshViews();
    }

    /**
     * With two children showNext alternates between strip and cable, so each toggle keeps the
     * shown view matching cableMode before refreshViews draws it.
     */
    private void onStripCloseClick(View view) {
        stripChip.setChecked(true);
        if (cableMode) {
            cableMode = false;
            saveCableMode(activity, false);
        } else {
            cableMode = true;
            saveCableMode(activity, true);
        }
        stripChip.setText(cableMode ? R.string.cable : R.string.strip);
        flipper.showNext();
        refreshViews();
    }

    private void onStripClick(View view) {
        stripChip.setChecked(true);
        if (cableMode) {
            cableMode = false;
            saveCableMode(activity, false);
        } else {
            cableMode = true;
            saveCableMode(activity, true);
        }
        stripChip.setText(cableMode ? R.string.cable : R.string.strip);
        flipper.showNext();
        refreshViews();
    }

    /**
     * Reached only once dialog exists.
     */
    private void showDialog() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        refreshViews();

    }

    /**
     * Runs on the UI thread and sizes the window from the activity's chart view, which must
     * already be measured.
     */
    private void createDialog(boolean inoperable, boolean hide) {
        // a second call posted before the first one ran finds the dialog built
        if (dialog != null) {
            showDialog();
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View rootView = inflater.inflate(R.layout.leadoff, null);
        final View continueButton = rootView.findViewById(R.id.continue_button);
        if (continueButton != null) {
            // The continue button is hidden when hide is set, or when inoperable is set while no lead is
            // off.
            if (inoperable && !leadOff || hide) {
                continueButton.setVisibility(View.INVISIBLE);
            }
        }
        flipper = rootView.findViewById(R.id.viewFlipper);
        setupViews(rootView);

        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity, R.style.RoundedCornersDialog).create();
        }
        dialog.setCancelable(false);

        dialog.setView(rootView);
        // The window is not focusable while it is shown and while the activity's system UI
        // visibility is copied onto its decor view; the flag is cleared only after that.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        final View chart = activity.findViewById(R.id.chart);
        Log2.verbose(logTag, "width:" + chart.getMeasuredWidth() + ", height:" + chart.getMeasuredHeight());
        // Takes 89 percent of the chart width and 90 percent of its height: a 1000 by 800 chart
        // gives 890 by 720, and in tablet mode with a chart height under 1080 the height becomes
        // the full 800.
        final int w = (int) (chart.getMeasuredWidth() * 0.89);
        int h = (int) (chart.getMeasuredHeight() * 0.9);
        if (tabletMode) {
            if (chart.getHeight() < 1080) {
                h = chart.getMeasuredHeight();
            }
        }

        dialog.getWindow().setLayout(w, h);
        dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Returns at once if the activity is gone. With allowDisplay set it only makes the card
     * visible, on the calling thread; otherwise the dialog work is posted to the UI thread.
     */
    public void showLeadOffDialog(final boolean inoperable, boolean hide) {
        Log2.verbose(logTag, "display leadoff view:" + "o->" + inoperable + ",l->" + leadOff + ",allow->" + allowDisplay + ", showing?" + (dialog != null ? dialog.isShowing() : "null"));
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (this.allowDisplay) {
            View v = activity.findViewById(R.id.lead_off_card);
            v.setVisibility(View.VISIBLE);
            return;
        }
        if (dialog != null) {
            activity.runOnUiThread(this::showDialog);
        } else {
            activity.runOnUiThread(() -> createDialog(inoperable, hide));
        }
    }

    /**
     * Returns true for null or an array whose length is not 10, leaving state untouched; otherwise
     * it keeps values and returns whether any lead is off.
     */
    public boolean updateLeadoffStatus(final boolean[] values) {
        if (values == null || values.length != 10) {
            return true;
        }
        leadOffFlags = values;
        // When indexes 0 to 7 are all set, index 8 is forced on too, which also writes into the
        // caller's array since it is kept, not copied.
        if (values[0] && values[1] && values[2] && values[3] && values[4] && values[5] && values[6] && values[7]) {
            leadOffFlags[8] = true;
            this.leadOff = true;
            if (allowDisplay) {
                for (int i = 0; i < 10; i++) {
                    if (leadOffFlags[i]) {
                        pendingFlags[i] = true;
                    }
                }

            }
            return leadOff;
        }
        leadOff = false;
        // Without allowDisplay the loop stops at the first set flag, since only leadOff is needed;
        // with it every set flag goes into pendingFlags, so flags at 2 and 9 leave pendingFlags[2]
        // and pendingFlags[9] true.
        for (int i = 0; i < 10; i++) {
            if (leadOffFlags[i]) {
                leadOff = true;
                if (!allowDisplay) {
                    break;
                } else {
                    pendingFlags[i] = true;
                }
            }
        }
        Log2.verbose(logTag, "updateLeadoffStatus.off->" + leadOff);
        return leadOff;
    }

    /**
     * Clears the flags and pending leads, and clears allowDisplay unless keepAllowedFlag was
     * called; hiding the card is posted to the UI thread.
     */
    public void reset() {
        leadOff = false;
        leadOffFlags = new boolean[10];
        if (!keepAllowed) {
            allowDisplay = false;
        }
        pendingFlags = new boolean[10];
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(this::hideLeadOffCard);
        }
    }

    /**
     * Dismisses the dialog but keeps it, so a later showLeadOffDialog reshows the same views.
     */
    public void closeDialog() {
        Log2.verbose(logTag, "closeDialog()");
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public boolean[] getLeadOff() {
        return pendingFlags;
    }

    public boolean isAllowed() {
        return allowDisplay;
    }

    /**
     * True only when a lead is off and card mode has not been allowed.
     */
    public boolean isDisplayLeadOff() {
        Log2.verbose(logTag, "isDisplayLeadOff.off->" + leadOff + ", allow:" + allowDisplay);
        return leadOff && !allowDisplay;
    }

    /**
     * Redraws only the view matching cableMode, and only while the dialog is showing; the other
     * view is redrawn when a toggle switches to it.
     */
    public void refreshViews() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (flipper == null || stripView == null || cableView == null) return;
        if (dialog != null && dialog.isShowing()) {
            View v;
            if (cableMode) {
                updateCheckIcons(cableView);
                updateCableImages();
                v = cableView;
            } else {
                updateCheckIcons(stripView);
                updateStripImages();
                v = stripView;
            }
            v.invalidate();
        }
    }

    public void allowDisplay() {
        allowDisplay = true;
    }

    public void keepAllowedFlag() {
        keepAllowed = true;
    }
}
