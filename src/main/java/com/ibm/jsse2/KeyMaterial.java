/*
 * Applies a record cipher to record bodies: encrypt pads for block ciphers and then encrypts,
 * decrypt reverses this and strips the padding. Only Cipher.update is used, so cipher state
 * carries from call to call and records must be handled in order. NULL, with no cipher, passes
 * data through unchanged.
 */
package com.ibm.jsse2;

import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

final class KeyMaterial {
    static final KeyMaterial NULL = new KeyMaterial(null, null);

    private final Cipher cipher;
    private final ProtocolVersion version;
    private final int blockSize;

    KeyMaterial(Cipher cipher, ProtocolVersion version) {
        this.cipher = cipher;
        this.version = version;
        blockSize = cipher == null ? 0 : cipher.getBlockSize();
    }

    /**
     * Block ciphers always get at least one padding byte. With a block of 8, 20 bytes become 24
     * and 24 bytes become 32; a stream cipher keeps the length.
     */
    int encryptedSize(int length) {
        return blockSize == 0 ? length : (length / blockSize + 1) * blockSize;
    }

    byte[] encrypt(byte[] data) {
        if (cipher == null) {
            return data;
        }
        int length = data.length;
        int size = encryptedSize(length);
        byte[] plain = Arrays.copyOf(data, size);
        // Every padding byte, including the last, holds the pad count minus one; 20 bytes padded
        // to 24 get four bytes of value 3.
        for (int i = length; i < size; i++) {
            plain[i] = (byte) (size - length - 1);
        }
        return cipher.update(plain);
    }

    int decrypt(byte[] data, int off, int length) throws BadPaddingException {
        if (cipher == null) {
            return length;
        }
        // Block-cipher input must be non-empty and a whole number of blocks.
        if (blockSize != 0 && (length == 0 || length % blockSize != 0)) {
            throw new BadPaddingException("Bad record length " + length);
        }
        byte[] plain = cipher.update(data, off, length);
        // The plaintext is written back over the ciphertext in the caller's array.
        System.arraycopy(plain, 0, data, off, length);
        if (blockSize == 0) {
            return length;
        }
        // The last byte gives the padding length; the padding and that byte are removed. For
        // example, 24 bytes ending in 3 leave 20.
        int padding = data[off + length - 1] & 0xff;
        if (padding + 1 > length) {
            throw new BadPaddingException("Bad padding length " + padding);
        }
        // Below TLS10 only the padding length is bounded by the block size; from TLS10 on every
        // padding byte is checked.
        if (version.index < ProtocolVersion.TLS10.index) {
            if (padding >= blockSize) {
                throw new BadPaddingException("Bad padding length " + padding);
            }
        } else {
            for (int i = length - padding - 1; i < length; i++) {
                if ((data[off + i] & 0xff) != padding) {
                    throw new BadPaddingException("Bad padding");
                }
            }
        }
        return length - padding - 1;
    }
}
