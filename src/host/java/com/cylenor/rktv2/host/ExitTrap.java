package com.cylenor.rktv2.host;

import java.security.Permission;

/**
 * Stands for the device's process boundary: while armed, an app's System.exit or `kill` of its own
 * process is recorded in the system property "host.ended" and stopped here, so the JVM that hosts
 * the app goes on and reports it. The state lives in system properties because each Robolectric
 * sandbox loads this class anew.
 */
public class ExitTrap extends SecurityManager {
    public static final String ENDED = "host.ended";
    private static final String ARMED = "host.exitTrap";

    public static void arm() {
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new ExitTrap());
        }
        System.clearProperty(ENDED);
        System.setProperty(ARMED, "1");
    }

    public static void disarm() {
        System.clearProperty(ARMED);
    }

    public static String ended() {
        return System.getProperty(ENDED);
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int status) {
        trap("System.exit(" + status + ")");
    }

    @Override
    public void checkExec(String cmd) {
        if (cmd.startsWith("kill")) {
            trap(cmd);
        }
    }

    private void trap(String what) {
        if ("1".equals(System.getProperty(ARMED))) {
            System.setProperty(ENDED, what);
            throw new SecurityException("process ended: " + what);
        }
    }
}
