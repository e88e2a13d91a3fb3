/*
 * Service commands keyed by action string. START_FOREGROUND also names one extra key, params, and
 * the others name none.
 */
package com.torvazo.fileselector.model;

public enum ServiceAction {

    START_FOREGROUND("start-foreground", "params"),
    STOP_FOREGROUND("stop-foreground"),
    STOP("stop");

    /**
     * Returns null for an unknown action. A null argument never matches, because equals is called
     * on the constant's string.
     */
    public static ServiceAction fromAction(String action) {
        for (ServiceAction s : ServiceAction.values()) {
            if (s.action.equals(action)) {
                return s;
            }
        }

        return null;
    }

    public String action;
    public String[] extras;


    ServiceAction(String action, String... extras) {
        this.action = action;
        this.extras = extras;
    }
}
