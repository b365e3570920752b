/*
 * Holds an ordered list of cipher suites and converts it to and from the handshake wire form: a
 * two-byte byte count followed by two bytes per suite. Two shared lists are built lazily. One
 * holds every known suite. The other is the default set, which leaves out anonymous and exportable
 * suites and keeps 11 of the 21 table entries.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

final class CipherSuiteList {
    private static CipherSuiteList supported;
    private static CipherSuiteList defaults;

    final List<CipherSuite> suites;

    /**
     * Keeps the given list itself, without copying it.
     */
    CipherSuiteList(List<CipherSuite> suites) {
        this.suites = suites;
    }

    CipherSuiteList(String[] names) {
        suites = new ArrayList<>();
        for (String name : names) {
            suites.add(CipherSuite.of(name));
        }
    }

    /**
     * Example: a length of 6 reads three suites, while an odd length such as 5 cannot hold whole
     * ids and is rejected. Unknown ids become placeholder suites instead of errors.
     */
    CipherSuiteList(HandshakeInputStream in) throws IOException {
        int length = in.readUint16();
        if ((length & 1) != 0) {
            throw new SSLProtocolException("Bad cipher suite list length " + length);
        }
        suites = new ArrayList<>();
        for (int i = 0; i < length; i += 2) {
            suites.add(CipherSuite.of(in.readUint8(), in.readUint8()));
        }
    }

    /**
     * Synchronized so that both shared lists are created once, even when several threads ask at
     * the same time. getSupported and getDefault call it on every use and return the same list
     * objects each time.
     */
    static synchronized void initialize() {
        if (supported == null) {
            List<CipherSuite> all = CipherSuite.all();
            List<CipherSuite> enabled = new ArrayList<>();
            for (CipherSuite suite : all) {
                if (suite.kind != CipherSuite.Kind.DH_ANON && !suite.exportable) {
                    enabled.add(suite);
                }
            }
            supported = new CipherSuiteList(all);
            defaults = new CipherSuiteList(enabled);
        }
    }

    static CipherSuiteList getSupported() {
        initialize();
        return supported;
    }

    static CipherSuiteList getDefault() {
        initialize();
        return defaults;
    }

    boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    int getLength() {
        return suites.size();
    }

    /**
     * Mirrors the reading constructor: the byte count is twice the suite count, followed by each
     * id's high byte and low byte.
     */
    void write(HandshakeOutputStream out) throws IOException {
        out.writeUint16(suites.size() * 2);
        for (CipherSuite suite : suites) {
            out.writeUint8(suite.id >> 8);
            out.writeUint8(suite.id & 0xff);
        }
    }

    String[] getNames() {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = suites.get(i).toString();
        }
        return names;
    }

    public String toString() {
        return suites.toString();
    }
}
