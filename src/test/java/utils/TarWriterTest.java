/*
 * Writes tar entries with TarWriter and reads the raw bytes back, checking the header's name,
 * size, type flag and checksum, the padded data block, the two end blocks, and that an input read
 * in short pieces still fills the data in full.
 */
package utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TarWriterTest {

    private static String field(byte[] tar, int offset, int length) {
        // Header fields are fixed-width ASCII padded with NULs or spaces, so both are removed
        // before comparing.
        return new String(tar, offset, length, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }

    @Test
    public void writesAReadableTarEntryWithAValidChecksumAndTheEndBlocks() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TarWriter writer = new TarWriter(out);
        writer.writeBytesEntry("0123456789".getBytes(StandardCharsets.US_ASCII), "logs/app.log");
        writer.finish();
        byte[] tar = out.toByteArray();

        // Four 512-byte blocks: the header, one data block for the 10 bytes, and the two zero
        // blocks written by finish.
        assertEquals(4 * 512, tar.length);
        assertEquals("logs/app.log", field(tar, 0, 100));
        // The size field is octal text, 12 bytes at offset 124.
        assertEquals(10, Long.parseLong(field(tar, 124, 12), 8));
        // Type flag '0' at offset 156 marks a regular file.
        assertEquals('0', tar[156]);
        // A reader sums the header with the checksum field taken as spaces.
        long sum = 0;
        for (int i = 0; i < 512; i++) {
            // The eight checksum bytes at 148 to 155 are counted as spaces.
            sum += (i >= 148 && i < 156) ? ' ' : tar[i];
        }
        assertEquals(sum, Long.parseLong(field(tar, 148, 8), 8));
        assertEquals("0123456789", new String(tar, 512, 10, StandardCharsets.US_ASCII));
        // The data block is padded with zeros after the 10 bytes.
        assertEquals(0, tar[512 + 10]);
        assertEquals(0, tar[3 * 512 + 511]);

        // A stream that reads short, as buffered ones do, still gives one block of unbroken data.
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        // The first stream gives only 5 bytes before the second one starts, so the writer has to
        // keep reading until the declared size of 10 is reached.
        new TarWriter(out2).writeEntryDefault(new SequenceInputStream(
                new ByteArrayInputStream("01234".getBytes(StandardCharsets.US_ASCII)),
                new ByteArrayInputStream("56789".getBytes(StandardCharsets.US_ASCII))), 10, "logs/app.log");
        // Two blocks, header and data, since finish is not called and no end blocks are written.
        assertEquals(2 * 512, out2.size());
        assertEquals("0123456789", new String(out2.toByteArray(), 512, 10, StandardCharsets.US_ASCII));
    }
}
