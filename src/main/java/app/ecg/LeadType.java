/*
 * Enumerates twelve standard ECG leads and twelve FULL_ counterparts, each with a display label,
 * the view id ChartPanelBuilder gives its chart and anchors layout rules to, and a row number. The
 * constructor turns the row into an angle, the x start of the lead's 12.5-unit window in the
 * standard grid, and an offset counted in EcgConstants.X_STEP steps. FULL_ leads share row 0,
 * which isStandard uses to tell the two sets apart, and toFullLead maps each standard lead to its
 * counterpart.
 */
package app.ecg;

import com.brilerio.qtecg.delegate.R;

/**
 * 心电导联：标准导联与全导联
 */
public enum LeadType {

    /**
     * Rows 1 to 4 give angles 0, 12.5, 25 and 37.5, the x windows ChartPanelBuilder assigns to
     * I–III, aVR–aVF, V1–V3 and V4–V6.
     */
    I("I", R.id.chart_lead_I,1),//标准导联坐标
    II("II", R.id.chart_lead_II,1),
    III("III", R.id.chart_lead_III,1),
    aVR("aVR", R.id.chart_lead_aVR,2),//加压导联
    aVL("aVL", R.id.chart_lead_aVL,2),
    aVF("aVF", R.id.chart_lead_aVF,2),
    V1("V1", R.id.chart_lead_V1,3),//胸导联
    V2("V2", R.id.chart_lead_V2,3),
    V3("V3", R.id.chart_lead_V3,3),
    V4("V4", R.id.chart_lead_V4,4),
    V5("V5", R.id.chart_lead_V5,4),
    V6("V6", R.id.chart_lead_V6,4),

    //全导联数据
    FULL_I("I", R.id.chart_lead_I_full, 0, I),
    /**
     * Full leads all use row 0, so their angle and offset are 0 and isStandard is false.
     */
    FULL_II("II", R.id.chart_lead_II_full, 0, II),
    FULL_III("III", R.id.chart_lead_III_full, 0, III),
    FULL_aVR("aVR", R.id.chart_lead_aVR_full, 0, aVR),
    FULL_aVL("aVL", R.id.chart_lead_aVL_full, 0, aVL),
    FULL_aVF("aVF", R.id.chart_lead_aVF_full, 0, aVF),

    FULL_V1("V1", R.id.chart_lead_V1_full, 0, V1),
    FULL_V2("V2", R.id.chart_lead_V2_full, 0, V2),
    FULL_V3("V3", R.id.chart_lead_V3_full, 0, V3),
    FULL_V4("V4", R.id.chart_lead_V4_full, 0, V4),
    FULL_V5("V5", R.id.chart_lead_V5_full, 0, V5),
    FULL_V6("V6", R.id.chart_lead_V6_full, 0, V6);

    /**
     * Overwritten by both constructors, so -1 is never left in place.
     */
    private int row = -1;
    private double angle;
    private final String label;
    private final int viewId;
    private int offset;

    LeadType(String label, int id, int row) {
        this.label = label;
        this.viewId = id;
        this.row = row;

        //初始化,角度
        switch (row) {
            // Rows 0 and 1 share angle 0; any other row leaves angle at its default 0.
            case 0:
            case 1:
                angle = 0;
                break;
            case 2:
                angle = 12.5;
                break;
            case 3:
                angle = 25;
                break;
            case 4:
                angle = 37.5;
                break;
        }

        // Angle expressed in EcgConstants.X_STEP steps, truncated toward zero by the int cast.
        offset = (int) (angle / EcgConstants.X_STEP);

    }

    public int getRow() {
        return row;
    }

    public String getLabel() {
        return label;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Delegates to the three-argument constructor, so label, id, row, angle and offset are set the
     * same way.
     */
    LeadType(String label, int id, int row,LeadType leadType) {
        this(label, id, row);
    }

    public int getViewId() {
        return viewId;
    }

    /**
     * Rows 1–4 count as standard; the FULL_ leads, with row 0, do not.
     */
    public boolean isStandard() {
        return getRow()!=0;
    }

    /**
     * 一般转全导联
     * @return FullLead
     */
    public LeadType toFullLead() {
        // Each standard lead maps to its FULL_ twin; FULL_ leads fall through and return
        // themselves.
        if (equals(I)) return FULL_I;
        if (equals(II)) return FULL_II;
        if (equals(III)) return FULL_III;

        if (equals(aVF)) return FULL_aVF;
        if (equals(aVL)) return FULL_aVL;
        if (equals(aVR)) return FULL_aVR;

        if (equals(V1)) return FULL_V1;
        if (equals(V2)) return FULL_V2;
        if (equals(V3)) return FULL_V3;

        if (equals(V4)) return FULL_V4;
        if (equals(V5)) return FULL_V5;
        if (equals(V6)) return FULL_V6;
        return this;
    }

}
