/*
 * Patient profile record, with enums that map form choices to stored strings, and a static current
 * patient shared by all callers. getName derives the full name from the first and last names and
 * caches it; that name and the mrn drive equals, hashCode, compareTo and both keys. The birth date
 * parts are kept apart and combined into dob by setDob().
 */
package com.brilerio.qtecg.profile;

import android.text.TextUtils;

import app.util.AppUtils;
import app.util.DateUtils;

import java.io.Serializable;
import java.util.Comparator;

public class Patient implements Comparable, Comparator<Patient>, Serializable {

    public static final String RESTORE_KEY = "patientInfo";
    public static final String GUEST_ID = "guest";
    public String id;
    public String first_name;
    public String last_name;
    public String name;
    public String mrn;
    public String gender;
    public String dob;
    public String size;
    public String organization_id;
    private String dobDay;
    private String dobMonth;
    private String dobYear;

    /**
     * Shared mutable current patient; isEmpty replaces it with a new blank Patient if it has been
     * set to null.
     */
    public static Patient sCurrentPatient = new Patient();

    /**
     * Patient gender
     */
    public enum Gender {
        Male, Female, Other;

        /**
         * Takes an ordinal: 0 gives "Male" and 2 gives "Other"; an index outside 0..2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static String nameAt(int i) {
            return values()[i].name();
        }

        public static int indexOfName(String name) {
            return Gender.valueOf(name).ordinal();
        }
    }

    /**
     * Month of birthday; the ordinal plus one is the month number
     */
    public enum Month {
        January, February, March, April, May, June, July, August, September, October, November, December;

        /**
         * Takes a zero-based index and passes the one-based month to DateUtils.twoDigits, so 0
         * yields twoDigits(1); -1 or 12 fall outside 1..12 and give "00".
         */
        public static String formatMonth(int i) {
            int index = i+1;
            if (index > Month.values().length || index <= 0) {
                return "00";
            }
            return DateUtils.twoDigits(index);
        }

        /**
         * Turns a one-based month string into a zero-based index: "03" gives 2, and "00" or "13"
         * give 0; text that is not a number throws NumberFormatException.
         */
        public static int parseMonthIndex(String month) {
            int index = Integer.parseInt(month) - 1;
            if (index >= Month.values().length || index < 0) {
                return 0;
            } else
                return index;
        }
    }

    public enum Size {
        ONE, TWO, THREE, S, M, L, XL;

        /**
         * The first three constants are labelled by number, so 0 gives "1"; from index 3 on the
         * constant name is used, so 3 gives "S".
         */
        public static String labelAt(int i) {
            if (i < 3) {
                return String.valueOf(i + 1);
            } else return Size.values()[i].name();
        }

        /**
         * Reverses labelAt: "1" to "3" map to 0 to 2, and other labels go through valueOf, so "XL"
         * gives 6 and an unknown label throws IllegalArgumentException.
         */
        public static int indexOfLabel(String label) {
            if ("1".equals(label)) {
                return 0;
            } else if ("2".equals(label)) {
                return 1;
            } else if ("3".equals(label)) {
                return 2;
            } else {
                return Size.valueOf(label).ordinal();
            }
        }
    }

    /**
     * True when the shared patient lacks an mrn or a derived name; a null shared patient is first
     * replaced and then counts as empty.
     */
    public static boolean isEmpty() {
        if (sCurrentPatient == null) {
            sCurrentPatient = new Patient();
            return true;
        }
        return TextUtils.isEmpty(sCurrentPatient.getMrn()) || TextUtils.isEmpty(sCurrentPatient.getName());
    }


    @Override
    public int compare(Patient o1, Patient o2) {
        return o1.compareTo(o2);
    }

    @Override
    public int compareTo(Object other) {
        // Orders by mrn, then by name only when the mrns tie, both ignoring case; a null name on
        // either side counts as equal. For example, "m2" and "M2" tie, so the names "AnnLee" and
        // "bob" decide and give a negative result.
        final Patient otherPatient = (Patient) other;
        int nameCompare = 0;
        int mrnCompare = 0;
        if (getName() != null && otherPatient.getName() != null) {
            nameCompare = getName().toLowerCase().compareTo(otherPatient.getName().toLowerCase());
        }
        if (getMrn() != null && otherPatient.getMrn() != null) {
            mrnCompare = getMrn().toLowerCase().compareTo(otherPatient.getMrn().toLowerCase());
        }
        if (mrnCompare == 0) {
            return nameCompare;
        }
        return mrnCompare;
    }

    /**
     * The id is GUEST_ID, so isGuest reports true for this patient.
     */
    public static Patient getDefaultPatient() {
        Patient patient = new Patient();
        patient.setId(GUEST_ID);
        patient.setMrn("1234512345");
        patient.setName("GuestGuest");
        patient.setFirst_name("Guest");
        patient.setLast_name("Guest");
        patient.setGender(Gender.Male.name());
        patient.setDob("01/01/1970");
        patient.setSize(Size.S.name());
        patient.setDobDay("01");
        patient.setDobYear("1970");
        return patient;
    }

    /**
     * A null other leaves this patient unchanged. The stored name is taken only when other's
     * derived name is non-empty; dobDay, dobMonth and organization_id are not copied.
     */
    public void copy(Patient other) {
        if (other == null)
            return;

        this.setId(other.getId());
        this.setMrn(other.getMrn());
        this.setFirst_name(other.getFirst_name());
        this.setLast_name(other.getLast_name());
        if (!TextUtils.isEmpty(other.getName())) {
            this.setName(other.getName());
        }
        this.setGender(other.getGender());
        this.setDob(other.getDob());
        this.setSize(other.getSize());
        setDobYear(other.getDobYear());
    }

    public Patient() {
    }

    /**
     * Equality uses the derived name and the mrn, both as their getters give them.
     */
    @Override
    public boolean equals(Object o) {
        // The classes must match exactly; getMrn never returns null, so the mrn comparison cannot
        // throw.
        if (o != null && o.getClass() == this.getClass()) {
            Patient otherP = (Patient) o;
            return TextUtils.equals(getName(), otherP.getName()) && getMrn().equals(otherP.getMrn());
        }
        return false;
    }

    public String getDisplayKey() {
        return getMrn() + "_" + getName();
    }

    public String getDob() {
        return dob;
    }

    public String getDobDay() {
        return dobDay;
    }

    public String getDobMonth() {
        return dobMonth;
    }

    public String getDobYear() {
        return dobYear;
    }

    public String getFirst_name() {
        if (TextUtils.isEmpty(first_name)) {
            return "";
        } else return first_name;
    }

    public String getGender() {
        return gender;
    }

    public String getId() {
        return id;
    }

    public String getLast_name() {
        if (TextUtils.isEmpty(last_name)) {
            return "";
        } else return last_name;
    }

    public String getMrn() {
        if (TextUtils.isEmpty(mrn)) {
            return "";
        } else return mrn;
    }

    /**
     * When either part is non-empty, this rebuilds name with no space and overwrites the field,
     * putting the last name first when AppUtils.containsChinese accepts it. So "Ann" and "Lee"
     * give "AnnLee", and any value set by setName is replaced. When both parts are empty it
     * returns the stored name, which may be null.
     */
    public String getName() {
        if (!TextUtils.isEmpty(getFirst_name()) || !TextUtils.isEmpty(getLast_name())) {
            if (AppUtils.containsChinese(getLast_name())) {
                name = getLast_name() + getFirst_name();
            } else {
                name = getFirst_name() + getLast_name();
            }
        }
        return name;
    }

    public String getOrganization_id() {
        return organization_id;
    }

    /**
     * Unlike getName, this adds a space in first-name-first order and stores nothing: "Ann" and
     * "Lee" give "Ann Lee".
     */
    public String getRecentPatientName() {
        if (AppUtils.containsChinese(getLast_name())) {
            return getLast_name() + getFirst_name();
        } else {
            return getFirst_name() + " " + getLast_name();
        }
    }

    public String getSearchKey() {
        // Uses the id when there is one, else mrn and name joined by an underscore, then
        // lowercases: "M7" and "AnnLee" give "m7_annlee".
        return (TextUtils.isEmpty(getId()) ? getMrn() + "_" + getName() : getId()).toLowerCase();
    }

    public String getSize() {
        return size;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same mrn and derived name that equals compares, so equal patients hash alike.
        result = prime * result + getMrn().hashCode();
        result = prime * result + (getName() == null ? 0 : getName().hashCode());
        return result;
    }

    public boolean isGuest() {
        return GUEST_ID.equals(getId());
    }

    public boolean isThisPatientEmpty() {
        return TextUtils.isEmpty(getMrn()) || TextUtils.isEmpty(getName());
    }

    public void setDob() {
        // Builds dob from the stored month, day and year, so set those parts first.
        this.dob = DateUtils.buildValidDate(dobMonth, dobDay, dobYear);
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setDobDay(String dobDay) {
        this.dobDay = dobDay;
    }

    public void setDobMonth(String dobMonth) {
        this.dobMonth = dobMonth;
    }

    public void setDobYear(String dobYear) {
        this.dobYear = dobYear;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setMrn(String mrn) {
        this.mrn = mrn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganization_id(String organization_id) {
        this.organization_id = organization_id;
    }

    public void setSize(String size) {
        this.size = size;
    }

}
