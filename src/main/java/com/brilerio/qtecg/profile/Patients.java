/*
 * Serializable wrapper around a patient list; getSize reports 0 instead of throwing when no list
 * is set.
 */
package com.brilerio.qtecg.profile;

import java.io.Serializable;
import java.util.List;

public class Patients implements Serializable {

    private List<Patient> data;

    public List<Patient> getPatientList() {
        return data;
    }

    public int getSize() {
        return null != this.data ? this.data.size() : 0;
    }

    public void setPatientList(List<Patient> patientList) {
        this.data = patientList;
    }

}
