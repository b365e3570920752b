/*
 * Turns debug output on or off from the jsse.debug system property, read once at class load; the
 * category arguments are ignored. getInstance returns a new Debug when output is on and null when
 * it is off.
 */
package com.ibm.jsse2;

import java.io.PrintStream;

final class Debug {
    static final PrintStream out = System.out;
    private static final boolean ON = getBoolean("jsse.debug", false);

    private Debug() {
    }

    static Debug getInstance(String category) {
        return ON ? new Debug() : null;
    }

    static boolean isEnabled(String category) {
        return ON;
    }

    static boolean isOn(String category) {
        return isEnabled(category);
    }

    static void print(PrintStream stream, String text) {
        stream.print(text);
    }

    static void println(PrintStream stream, String text) {
        stream.println(text);
    }

    /**
     * Each byte becomes two lowercase hex digits and a space. The label "k: " with bytes 0x0A and
     * 0xFF prints "k: 0a ff ".
     */
    static void printBytes(PrintStream stream, String label, byte[] bytes) {
        StringBuilder sb = new StringBuilder(label);
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b & 0xff));
        }
        stream.println(sb);
    }

    /**
     * Boolean.parseBoolean treats only "true", in any case, as true. An unset property gives the
     * default.
     */
    static boolean getBoolean(String name, boolean value) {
        String setting = System.getProperties().getProperty(name);
        return setting == null ? value : Boolean.parseBoolean(setting);
    }
}
