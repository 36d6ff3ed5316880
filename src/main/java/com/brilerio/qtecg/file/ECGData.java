/*
 * A serializable value holder for one sample: twelve named double channels plus rawL2, each with a
 * plain getter and setter and 0.0 until set. JsonFileData keeps a list of these, builds scaled
 * copies of them for drawing and reads L2 for its rate estimate. copyObject copies all thirteen
 * values from another instance, and toString prints them.
 */
package com.brilerio.qtecg.file;

import java.io.Serializable;

public class ECGData implements Serializable {
    /* Property */
    private double L1;
    private double L2;
    private double L3;
    private double V1;
    private double V2;
    private double V3;
    private double V4;
    private double V5;
    private double V6;
    private double aVF;
    private double aVL;
    private double aVR;
    /*
    Raw data (uV)
     */
    private double rawL2;

    public double getL1() {
        return this.L1;
    }

    public double getL2() {
        return this.L2;
    }

    public double getL3() {
        return this.L3;
    }

    public double getRawL2() {
        return this.rawL2;
    }

    public double getV1() {
        return this.V1;
    }

    public double getV2() {
        return this.V2;
    }

    public double getV3() {
        return this.V3;
    }

    public double getV4() {
        return this.V4;
    }

    public double getV5() {
        return this.V5;
    }

    public double getV6() {
        return this.V6;
    }

    public double getaVF() {
        return this.aVF;
    }

    public double getaVL() {
        return this.aVL;
    }

    public double getaVR() {
        return this.aVR;
    }

    public void setL1(double l1) {
        this.L1 = l1;
    }

    public void setL2(double l2) {
        this.L2 = l2;
    }

    public void setL3(double l3) {
        this.L3 = l3;
    }

    public void setRawL2(double rawL2) {
        this.rawL2 = rawL2;
    }

    public void setV1(double v1) {
        this.V1 = v1;
    }

    public void setV2(double v2) {
        this.V2 = v2;
    }

    public void setV3(double v3) {
        this.V3 = v3;
    }

    public void setV4(double v4) {
        this.V4 = v4;
    }

    public void setV5(double v5) {
        this.V5 = v5;
    }

    public void setV6(double v6) {
        this.V6 = v6;
    }

    public void setaVF(double aVF) {
        this.aVF = aVF;
    }

    public void setaVL(double aVL) {
        this.aVL = aVL;
    }

    public void setaVR(double aVR) {
        this.aVR = aVR;
    }

    /**
     * Prints one "name:value" line per field, in the order L1 to L3, aVR, aVL, aVF, V1 to V6, then
     * rawL2, which differs from the field order.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("L1:" + this.L1 + "\n");
        sb.append("L2:" + this.L2 + "\n");
        sb.append("L3:" + this.L3 + "\n");
        sb.append("aVR:" + this.aVR + "\n");
        sb.append("aVL:" + this.aVL + "\n");
        sb.append("aVF:" + this.aVF + "\n");
        sb.append("V1:" + this.V1 + "\n");
        sb.append("V2:" + this.V2 + "\n");
        sb.append("V3:" + this.V3 + "\n");
        sb.append("V4:" + this.V4 + "\n");
        sb.append("V5:" + this.V5 + "\n");
        sb.append("V6:" + this.V6 + "\n");
        sb.append("rawL2:" + this.rawL2 + "\n");
        return sb.toString();
    }

    /**
     * Overwrites all thirteen values of this instance with those of data; a null argument leaves
     * this instance unchanged. The values are primitives copied one by one, so later changes to
     * data do not reach this object.
     */
    public void copyObject(ECGData data) {
        if(data != null) {
            this.setL1(data.getL1());
            this.setL2(data.getL2());
            this.setL3(data.getL3());
            this.setaVF(data.getaVF());
            this.setaVL(data.getaVL());
            this.setaVR(data.getaVR());
            this.setV1(data.getV1());
            this.setV2(data.getV2());
            this.setV3(data.getV3());
            this.setV4(data.getV4());
            this.setV5(data.getV5());
            this.setV6(data.getV6());
            this.setRawL2(data.getRawL2());
        } else {
            return;
        }
    }
}
