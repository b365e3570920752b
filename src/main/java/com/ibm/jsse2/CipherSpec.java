/*
 * Computes the message authentication code for each record of one connection direction, keyed by a
 * MAC secret and numbered by a running sequence. Below TLS 1.0 it builds the SSL 3.0 construction
 * from padded inner and outer digests. From TLS 1.0 on it hands a longer header, which includes
 * the version, to Ssl3Finisher.hmac. NULL has no digest and a macSize of 0, and it yields an empty
 * MAC.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.util.Arrays;

final class CipherSpec {
    /**
     * SSL 3.0 MAC pads: 48 bytes for MD5 and 40 for SHA-1, chosen in compute by macSize.
     */
    static final byte[] MD5_PAD_1 = pad(0x36, 48);
    static final byte[] MD5_PAD_2 = pad(0x5c, 48);
    static final byte[] SHA_PAD_1 = pad(0x36, 40);
    static final byte[] SHA_PAD_2 = pad(0x5c, 40);
    static final CipherSpec NULL = new CipherSpec(null, null, null);

    private final ProtocolVersion version;
    private final MessageDigest md;
    private final byte[] secret;
    final int macSize;
    private long sequence;

    CipherSpec(ProtocolVersion version, MessageDigest md, byte[] secret) {
        this.version = version;
        this.md = md;
        this.secret = secret;
        macSize = md == null ? 0 : md.getDigestLength();
    }

    private static byte[] pad(int value, int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }

    /**
     * Every call that has a digest advances sequence, so calls must follow the order in which
     * records are sent or received. Example: sequence 1, type 23 and len 300 below TLS 1.0 give an
     * 11-byte header of 00 00 00 00 00 00 00 01, 17, 01, 2C.
     */
    byte[] compute(byte type, byte[] data, int off, int len) {
        if (md == null) {
            return new byte[0];
        }
        byte[] header = new byte[version.index < ProtocolVersion.TLS10.index ? 11 : 13];
        for (int i = 0; i < 8; i++) {
            header[i] = (byte) (sequence >>> (56 - 8 * i));
        }
        sequence++;
        header[8] = type;
        if (header.length == 13) {
            header[9] = (byte) version.major;
            header[10] = (byte) version.minor;
        }
        header[header.length - 2] = (byte) (len >> 8);
        header[header.length - 1] = (byte) len;
        byte[] content = Arrays.copyOfRange(data, off, off + len);
        if (header.length == 13) {
            return Ssl3Finisher.hmac(md, secret, header, content);
        }
        byte[] pad1 = macSize == 16 ? MD5_PAD_1 : SHA_PAD_1;
        byte[] pad2 = macSize == 16 ? MD5_PAD_2 : SHA_PAD_2;
        md.update(secret);
        md.update(pad1);
        md.update(header);
        md.update(content);
        byte[] inner = md.digest();
        md.update(secret);
        md.update(pad2);
        return md.digest(inner);
    }
}
