/*
 * Account record read through getters. The roles fix the account type, and the nested settings fix
 * which birth-date parts apply, which getDobSettings reduces to one DOB_SETTINGS value.
 */
package com.brilerio.qtecg.server;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class User implements Serializable {

    /**
     * Account types returned by getAccount_type; the patient and EMS values are also the role
     * numbers looked for in roles.
     */
    public static final int ACCOUNT_TYPE_NORMAL = 0;
    public static final int ACCOUNT_TYPE_PATIENT = 6;
    public static final int ACCOUNT_TYPE_EMS = 7;

    /**
     * Permission name strings; these fields are not final, so they can be reassigned.
     */
    public static String PERMISSION_ARBITRARY_RECORDING = "ARBITRARY_RECORDING";
    public static String PERMISSION_LONG_TERM_RECORDING = "LONGTERM_RECORDING";
    public static String PERMISSION_PERIODIC_RECORDING = "PERIODIC_RECORDING";
    /**
     * Results of getDobSettings, naming which of year, month and day are used.
     */
    public final static int DOB_SETTINGS_YMD = 0;
    public final static int DOB_SETTINGS_YM = 1;
    public final static int DOB_SETTINGS_Y = 2;
    public final static int DOB_SETTINGS_NA = 3;

    private String id;
    private int[] roles;
    private String name;
    private String email;
    private String created_at;
    private String updated_at;
    private String deleted_at;
    private List<String> permissions;
    private Settings setting;

    public int getAccount_type() {
        // Null or empty roles mean normal; otherwise a patient role wins over an EMS role. So {7,
        // 6} gives ACCOUNT_TYPE_PATIENT, {7} gives ACCOUNT_TYPE_EMS and {1, 2} gives
        // ACCOUNT_TYPE_NORMAL.
        if (roles == null || roles.length == 0) {
            return ACCOUNT_TYPE_NORMAL;
        } else {
            if (Arrays.stream(this.roles).anyMatch(element -> element == ACCOUNT_TYPE_PATIENT)) {
                return ACCOUNT_TYPE_PATIENT;
            } else if (Arrays.stream(this.roles).anyMatch(element -> element == ACCOUNT_TYPE_EMS)) {
                return ACCOUNT_TYPE_EMS;
            } else {
                return ACCOUNT_TYPE_NORMAL;
            }
        }
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getDeleted_at() {
        return deleted_at;
    }

    public int getDobSettings() {
        // Only three flag mixes give a narrower result: all off gives NA, year and month without
        // day gives YM, and year alone gives Y. Every other mix, such as month and day without
        // year, falls back to YMD, as does a missing setting or profile.
        if (getSetting() != null && getSetting().getPatient_profile() != null) {
            boolean enableYear = getSetting().getPatient_profile().isTurn_on_birth_year();
            boolean enableMonth = getSetting().getPatient_profile().isTurn_on_birth_month();
            boolean enableDay = getSetting().getPatient_profile().isTurn_on_birth_day();
            if (!enableYear && !enableMonth && !enableDay) {
                return DOB_SETTINGS_NA;
            } else if (enableYear && enableMonth && !enableDay) {
                return DOB_SETTINGS_YM;
            } else if (enableYear && !enableMonth && !enableDay) {
                return DOB_SETTINGS_Y;
            }
        }
        return DOB_SETTINGS_YMD;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public int[] getRoles() {
        return roles;
    }

    public Settings getSetting() {
        return setting;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setDeleted_at(String deleted_at) {
        this.deleted_at = deleted_at;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRoles(int[] roles) {
        this.roles = roles;
    }

    public void setSetting(Settings setting) {
        this.setting = setting;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

}
