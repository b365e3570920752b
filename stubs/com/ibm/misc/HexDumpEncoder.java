// Stand-in for an outside class that cannot be had: writes a hex dump of a buffer, sixteen bytes a line.
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {
    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < data.length; line += 16) {
            sb.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < data.length) {
                    sb.append(String.format("%02X ", data[i] & 0xff));
                    char c = (char) (data[i] & 0xff);
                    text.append(c >= 0x20 && c < 0x7f ? c : '.');
                } else {
                    sb.append("   ");
                }
                if (i == line + 7) {
                    sb.append(' ');
                }
            }
            sb.append(' ').append(text).append('\n');
        }
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
