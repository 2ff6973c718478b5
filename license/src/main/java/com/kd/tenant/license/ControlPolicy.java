/*
 * Recognises four control-policy strings by trimmed, case-insensitive comparison against the
 * constants below, each predicate returning false for null or blank input.
 */
package com.kd.tenant.license;

public class ControlPolicy
{
    public static final String MODULE = "Module";
    public static final String SUBSYSTEM = "Subsystem";
    public static final String SOLUTION = "Solution";
    public static final String REGISTUSERS = "Register";

    /**
     * The length check turns null, empty and whitespace-only input into false; for example "
     * register " trims to "register" and matches REGISTUSERS.
     */
    public static boolean isByRegistUsers(String controlPolicy) { if ((controlPolicy != null) && (controlPolicy.trim().length() > 0)) {
            return controlPolicy.trim().equalsIgnoreCase(REGISTUSERS);
        }
        return false; }

    /**
     * Same rule as isByRegistUsers: "MODULE" or "  module" give true, "Modules" gives false
     * because the whole trimmed string must match.
     */
    public static boolean isByModule(String controlPolicy) {
        if ((controlPolicy != null) && (controlPolicy.trim().length() > 0)) {
            return controlPolicy.trim().equalsIgnoreCase(MODULE);
        }
        return false;
    }

    public static boolean isBySubsystem(String controlPolicy) {
        if ((controlPolicy != null) && (controlPolicy.trim().length() > 0)) {
            return controlPolicy.trim().equalsIgnoreCase(SUBSYSTEM);
        }
        return false;
    }

    public static boolean isBySolution(String controlPolicy) {
        if ((controlPolicy != null) && (controlPolicy.trim().length() > 0)) {
            return controlPolicy.trim().equalsIgnoreCase(SOLUTION);
        }
        return false;
    }
}
