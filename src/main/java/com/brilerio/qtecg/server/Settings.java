/*
 * Wraps the patient profile settings; when they are null, User.getDobSettings falls back to YMD.
 */
package com.brilerio.qtecg.server;

import java.io.Serializable;

public class Settings implements Serializable {

    PatientProfileSettings patient_profile;

    public PatientProfileSettings getPatient_profile() {
        return patient_profile;
    }

    public void setPatient_profile(PatientProfileSettings patient_profile) {
        this.patient_profile = patient_profile;
    }
}
