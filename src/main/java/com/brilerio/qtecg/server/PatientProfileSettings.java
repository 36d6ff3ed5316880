/*
 * Three flags for whether birth year, month and day are turned on; a new instance starts with all
 * three on. User.getDobSettings reduces them to one DOB_SETTINGS value.
 */
package com.brilerio.qtecg.server;

import java.io.Serializable;

public class PatientProfileSettings implements Serializable {

    private boolean turn_on_birth_year = true;
    private boolean turn_on_birth_month = true;
    private boolean turn_on_birth_day = true;

    public boolean isTurn_on_birth_day() {
        return turn_on_birth_day;
    }

    public boolean isTurn_on_birth_month() {
        return turn_on_birth_month;
    }

    public boolean isTurn_on_birth_year() {
        return turn_on_birth_year;
    }

    public void setTurn_on_birth_day(boolean turn_on_birth_day) {
        this.turn_on_birth_day = turn_on_birth_day;
    }

    public void setTurn_on_birth_month(boolean turn_on_birth_month) {
        this.turn_on_birth_month = turn_on_birth_month;
    }

    public void setTurn_on_birth_year(boolean turn_on_birth_year) {
        this.turn_on_birth_year = turn_on_birth_year;
    }
}
