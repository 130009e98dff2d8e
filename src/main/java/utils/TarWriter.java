/*
 * Writes a tar-style archive to one output stream. Each entry begins with a 512-byte header from
 * buildHeader, holding the name, mode fields, octal size and modification time, the entry type and
 * a checksum. The entry's bytes follow in 512-byte blocks, with the last block zero-padded. finish
 * appends two zero blocks and closes the stream, so entries go one after another and finish is
 * called once, at the end.
 */
package utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TarWriter {

    /**
     * Digit characters indexed by value; encodeBase stays inside these 36 entries only for
     * digitBits up to 5.
     */
    public static final char[] digits = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
            'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
    public OutputStream out;

    public TarWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * Sums every header byte as a signed value and writes the sum in octal, right-aligned to end
     * at index 5; e.g. a sum of 4660 is 11064 in octal, copied from index 1, which leaves " 11064
     * " followed by a zero byte.
     */
    public static void writeChecksum(byte archive[], byte checkSum[]) {
        int sum = 0;
        for (int i = 0; i < archive.length; i++) {
            sum += archive[i];
        }
        String checkSumString = Integer.toOctalString(sum);
        copyBytes(checkSum, checkSumString.getBytes(), 6 - checkSumString.length());
        checkSum[checkSum.length - 1] = 0;
    }

    /**
     * Copies until either array ends, so a source longer than the space left is cut off; a name
     * over 100 bytes is truncated to 100.
     */
    public static void copyBytes(byte result[], byte fileName[], int start) {
        for (int i = 0; i < fileName.length; i++) {
            if (start + i < result.length) {
                result[start + i] = fileName[i];
            } else {
                break;
            }
        }
    }

    public static byte[] buildHeader(String fileName, long fileLength, long lastFileModification) {
        byte result[] = new byte[512]; // archive
        byte fileNameBytes[] = new byte[100];

        byte modeBytes[] = new byte[] { ' ', ' ', ' ', ' ', ' ', '0', ' ', 0 };
        byte ownerID[] = new byte[] { ' ', ' ', ' ', ' ', ' ', '0', ' ', 0 };
        byte fileSize[] = new byte[12];
        byte lastModification[] = new byte[12];
        byte checkSum[] = new byte[8];

        copyBytes(fileNameBytes, fileName.getBytes(), 0);
        copyBytes(result, fileNameBytes, 0);
        // Fields sit at offsets 100, 108 and 116 (8 bytes each), size at 124 and mtime at 136 (12
        // bytes each), checksum at 148 and entry type at 156.
        copyBytes(result, new byte[] { ' ', ' ', ' ', '7', '7', '7', ' ', 0 }, 100);
        copyBytes(result, modeBytes, 100 + 8);
        copyBytes(result, ownerID, 100 + 8 + 8);
        String fileLengthString = TarWriter.encodeBase(fileLength, 3);
        fillBytes(fileSize, (byte) (' '));
        // The number is right-aligned and the last byte is left a space; e.g. 1000 bytes encodes
        // as 1750 and is copied from index 7.
        copyBytes(fileSize, fileLengthString.getBytes(), 12 - 1 - fileLengthString.length());
        copyBytes(result, fileSize, 100 + 8 + 8 + 8);
        String lastModString = TarWriter.encodeBase(lastFileModification, 3);
        fillBytes(lastModification, (byte) (' '));
        copyBytes(lastModification, lastModString.getBytes(), 12 - 1 - lastModString.length());
        copyBytes(result, lastModification, 100 + 8 + 8 + 8 + 12);

        // entry type: regular file
        result[100 + 8 + 8 + 8 + 12 + 12 + 8] = '0';
        // the checksum is computed with its own field filled with spaces
        fillBytes(checkSum, (byte) (' '));
        copyBytes(result, checkSum, 100 + 8 + 8 + 8 + 12 + 12);
        writeChecksum(result, checkSum);

        // The computed checksum replaces the spaces copied earlier at the same offset.
        copyBytes(result, checkSum, 100 + 8 + 8 + 8 + 12 + 12);
        return result;
    }

    public static void fillBytes(byte[] bytes, byte value) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = value;
        }
    }

    // unsigned conversion to base 2^digitBits
    public static String encodeBase(long number, int digitBits) {
        // A 64-character buffer is enough because each digit takes at least one bit of a 64-bit
        // long.
        char buf[] = new char[64];
        int charPos = 64;
        int radix = 1 << digitBits;
        long mask = radix - 1;
        long ounsigned = number;
        do {
            buf[--charPos] = digits[(int) (ounsigned & mask)];
            // The unsigned shift treats a negative number as a 64-bit unsigned value, and the
            // do-while emits 0 for zero; e.g. 1000 with 3 bits gives digits 0, 5, 7, 1, read back
            // as 1750.
            ounsigned >>>= digitBits;
        } while (ounsigned != 0);

        return new String(buf, charPos, (64 - charPos));
    }

    public final void writeEntry(InputStream file, long fileLength, String fileName, long lastFileModification)
            throws IOException {
        try {
            byte[] header = buildHeader(fileName, fileLength, lastFileModification);
            out.write(header);
            out.flush();
            copyStream(file);
        } finally {
            // The input stream is closed even when writing the header or the data throws.
            file.close();
        }
    }

    public void writeEntryDefault(InputStream file, long fileLength, String fileName) throws IOException {
        writeEntry(file, fileLength, fileName, 0);
    }

    public void writeBytesEntry(byte[] bytes, String fileName) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        writeEntry(is, bytes.length, fileName, 0);
    }

    public final void copyStream(InputStream file) throws IOException {
        byte[] bytes = new byte[512];
        int filled = 0;
        int n;
        // read may return fewer bytes than asked, so each read fills from the current position
        // until the 512-byte block is full.
        while ((n = file.read(bytes, filled, bytes.length - filled)) != -1) {
            filled += n;
            if (filled == bytes.length) {
                out.write(bytes);
                out.flush();
                // The block is zeroed after each write, so a final partial block ends in zero
                // bytes; e.g. 1300 bytes are sent as two full blocks, then 276 data bytes and 236
                // zeros.
                fillBytes(bytes, (byte) (0));
                filled = 0;
            }
        }
        if (filled > 0) {
            out.write(bytes);
            out.flush();
        }
    }

    public void finish() throws IOException {
        byte[] bytes = new byte[512];
        // Two zero blocks mark the end of the archive; the output stream is then closed, so
        // nothing more can be written.
        out.write(bytes);
        out.write(bytes);
        out.flush();
        out.close();
    }
}
