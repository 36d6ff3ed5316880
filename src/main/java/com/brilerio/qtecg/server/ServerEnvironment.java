/*
 * Environment choices, each with a display label that toString returns.
 */
package com.brilerio.qtecg.server;

public enum ServerEnvironment {
    DEFAULT("Default"),
    ON_PREM("On-prem"),
    LOCAL_DEV("Local dev");

    public String label;

    ServerEnvironment(String label) {
        this.label = label;
    }

    public static ServerEnvironment fromLabel(String label) {
        // Matches labels while ignoring case, so "on-prem" gives ON_PREM; an unknown or null label
        // gives null.
        for (ServerEnvironment serverEnvironment: ServerEnvironment.values()) {
            if (serverEnvironment.label.equalsIgnoreCase(label)) {
                return serverEnvironment;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return label;
    }

}
