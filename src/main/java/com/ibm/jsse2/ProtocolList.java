/*
 * Turns protocol names into ProtocolVersions, in order of first appearance and without duplicates.
 * version and maxVersion are the lowest and highest by index. Unknown names are rejected by
 * ProtocolVersion.of, and an empty array gives IllegalArgumentException.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

final class ProtocolList {
    private static final String[] SUPPORTED = {"SSLv3", "TLSv1"};

    private final List<ProtocolVersion> versions = new ArrayList<>();
    final ProtocolVersion version;
    final ProtocolVersion maxVersion;

    ProtocolList(String[] names) {
        ProtocolVersion min = null, max = null;
        for (String name : names) {
            ProtocolVersion v = ProtocolVersion.of(name);
            if (!versions.contains(v)) {
                versions.add(v);
            }
            // For {"TLSv1","SSLv3","TLSv1"}, versions becomes [TLSv1, SSLv3], version becomes
            // SSL30 and maxVersion becomes TLS10.
            if (min == null || v.index < min.index) {
                min = v;
            }
            if (max == null || v.index > max.index) {
                max = v;
            }
        }
        if (min == null) {
            throw new IllegalArgumentException("No protocols");
        }
        version = min;
        maxVersion = max;
    }

    static ProtocolList getSupported() {
        return new ProtocolList(SUPPORTED);
    }

    static String[] getDefaultNames() {
        // A clone is returned so callers cannot change SUPPORTED.
        return SUPPORTED.clone();
    }

    boolean contains(ProtocolVersion v) {
        return versions.contains(v);
    }

    String[] getNames() {
        String[] names = new String[versions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = versions.get(i).toString();
        }
        return names;
    }
}
