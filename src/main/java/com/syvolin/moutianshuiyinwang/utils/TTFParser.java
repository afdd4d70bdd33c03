/*
 * Opens the font file and checks its first four bytes for a TrueType or OpenType signature. It
 * then walks the table directory to find the "name" table and scans that table's family-name
 * records. Of these it keeps the best-ranked one. Any unexpected layout ends in an IOException.
 */
package com.syvolin.moutianshuiyinwang.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a TrueType/OpenType font's family name from its "name" table.
 */
public class TTFParser {
    private static final int FAMILY_NAME_ID = 1;

    public String parse(String path) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            int version = f.readInt();
            if (version != 0x00010000 && version != 0x4F54544F /* OTTO */ && version != 0x74727565 /* true */) {
                throw new IOException("not a font file: " + path);
            }
            int numTables = f.readUnsignedShort();
            // Skips searchRange, entrySelector and rangeShift, which are not needed for a linear
            // scan.
            f.skipBytes(6);
            for (int i = 0; i < numTables; i++) {
                byte[] tag = new byte[4];
                f.readFully(tag);
                // Skips the table checksum; the offset is then masked to an unsigned 32-bit value
                // and the table length is skipped.
                f.skipBytes(4);
                long offset = f.readInt() & 0xffffffffL;
                f.skipBytes(4);
                if ("name".equals(new String(tag, "ISO-8859-1"))) {
                    return readFamilyName(f, offset);
                }
            }
        }
        throw new IOException("no name table: " + path);
    }

    /** Prefers the Windows (UTF-16) English record, then any Windows or Unicode one, then Mac. */
    private String readFamilyName(RandomAccessFile f, long tableOffset) throws IOException {
        f.seek(tableOffset + 2);
        int count = f.readUnsignedShort();
        int stringOffset = f.readUnsignedShort();
        String best = null;
        int bestRank = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            // Each 12-byte record follows the 6-byte header; seeking here is needed because
            // reading a string moves the file pointer.
            f.seek(tableOffset + 6 + i * 12L);
            int platform = f.readUnsignedShort();
            f.skipBytes(2);
            int language = f.readUnsignedShort();
            int nameId = f.readUnsignedShort();
            int length = f.readUnsignedShort();
            int offset = f.readUnsignedShort();
            if (nameId != FAMILY_NAME_ID) continue;
            // Platform 3 (Windows) with language 0x0409 ranks 0, other Windows 1, platform 0
            // (Unicode) 2, anything else 3; a later record of equal rank does not replace the
            // first.
            int rank = platform == 3 ? (language == 0x0409 ? 0 : 1) : platform == 0 ? 2 : 3;
            if (rank >= bestRank) continue;
            byte[] raw = new byte[length];
            f.seek(tableOffset + stringOffset + offset);
            f.readFully(raw);
            // Platform 1 (Mac) strings are read as single bytes; all others as big-endian UTF-16.
            best = new String(raw, platform == 1 ? "ISO-8859-1" : "UTF-16BE");
            bestRank = rank;
        }
        if (best == null || best.isEmpty()) {
            throw new IOException("font has no family name");
        }
        return best;
    }
}
