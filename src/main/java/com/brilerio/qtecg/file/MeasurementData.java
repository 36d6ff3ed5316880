/*
 * A serializable holder for a set of named double values, each with a plain getter and setter;
 * JsonFileData keeps one and appends its toString to its own.
 */
package com.brilerio.qtecg.file;

import java.io.Serializable;

public class MeasurementData implements Serializable {
    /*Property*/
    private double PR;

    private double QT;

    private double QRS;

    private double Paxis;

    private double Raxis;

    private double Taxis;

    private double QTc;

    /**
     * Like the other values, this is 0.0 until set, so a missing value and a real zero look the
     * same.
     */
    private double VentRate;

    public double getPR() {
        return PR;
    }

    public double getQT() {
        return QT;
    }

    public double getQRS() {
        return QRS;
    }

    public double getPaxis() {
        return Paxis;
    }

    public double getRaxis() {
        return Raxis;
    }

    public double getTaxis() {
        return Taxis;
    }

    public double getQTc() {
        return QTc;
    }

    public double getVentRate() {
        return VentRate;
    }

    public void setPR(double pr) {
        this.PR = pr;
    }

    public void setQT(double qt) {
        this.QT = qt;
    }

    public void setQRS(double qrs) {
        this.QRS = qrs;
    }

    public void setPaxis(double paxis) {
        this.Paxis = paxis;
    }

    public void setRaxis(double raxis) {
        this.Raxis = raxis;
    }

    public void setTaxis(double taxis) {
        this.Taxis = taxis;
    }

    public void setQTc(double qtc) {
        this.QTc = qtc;
    }

    public void setVentRate(double ventRate) {
        this.VentRate = ventRate;
    }

    /**
     * Prints one name:value line per value, in an order unlike the field order, with VentRate
     * second.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PR:" + PR + "\n");
        sb.append("VentRate:" + VentRate + "\n");
        sb.append("QT:" + QT + "\n");
        sb.append("QRS:" + QRS + "\n");
        sb.append("Raxis:" + Raxis + "\n");
        sb.append("QTc:" + QTc + "\n");
        sb.append("Paxis:" + Paxis + "\n");
        sb.append("Taxis:" + Taxis + "\n");
        return sb.toString();
    }
}
