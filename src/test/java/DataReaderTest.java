import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.junit.Test;

/**
 * DataReader's readers against the bytes its writers and PacketBuffer produce: both are
 * big-endian, and a string is a 16-bit length and UTF-8 bytes.
 */
public class DataReaderTest {

    @Test
    public void arrayWriteAndReadRoundTrip() {
        // The layout SaveRecord uses: short at 0, short at 2, int at 4, short at 8, int at 11.
        byte[] data = new byte[16];
        DataReader.writeShort(data, 0, 1234);
        DataReader.writeShort(data, 2, -2);
        DataReader.writeInt(data, 4, 0x12345678);
        DataReader.writeShort(data, 8, 40000);
        DataReader.writeInt(data, 11, -1);
        assertEquals(1234, DataReader.readShort(data, 0));
        assertEquals(-2, DataReader.readShort(data, 2));
        assertEquals(0x12345678, DataReader.readInt(data, 4));
        // Only the low 16 bits are kept, so 40000 comes back as a negative short.
        assertEquals((short) 40000, DataReader.readShort(data, 8));
        assertEquals(-1, DataReader.readInt(data, 11));
        // High byte first.
        assertEquals(0x12, data[4]);
        assertEquals(0x78, data[7]);
    }

    @Test
    public void streamReadersReadWhatPacketBufferWrites() throws Exception {
        PacketBuffer out = new PacketBuffer();
        out.writeShort((short) -300);
        out.writeInt(70000);
        out.writeString("Xin ch\u00e0o");
        // A table is a length, then that many shorts.
        out.writeShort((short) 2);
        out.writeShort((short) 7);
        out.writeShort((short) -1);
        out.writeBoolean(true);
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(-300, DataReader.readShort(in));
        assertEquals(70000, DataReader.readInt(in));
        assertEquals("Xin ch\u00e0o", DataReader.readString(in));
        assertArrayEquals(new short[] { 7, -1 }, DataReader.readTable(in));
        assertTrue(DataReader.readFlag(in));
        assertEquals(-1, in.read());
    }

    @Test
    public void blockLengthAndFlag() throws Exception {
        // A block of 3 bytes, a length, then two flags.
        byte[] bytes = { 0, 3, 9, 9, 9, (byte) 0xFF, (byte) 0xFE, 1, 0 };
        InputStream in = new ByteArrayInputStream(bytes);
        DataReader.skipBlock(in);
        // The same two bytes are 65534 as a length and -2 as a short.
        assertEquals(65534, DataReader.readLength(in));
        assertTrue(DataReader.readFlag(in));
        assertFalse(DataReader.readFlag(in));
        assertEquals(-1, in.read());
    }

    @Test(expected = EOFException.class)
    public void shortReadPastTheEndFails() throws Exception {
        DataReader.readShort(new ByteArrayInputStream(new byte[] { 1 }));
    }

    @Test
    public void missingResourceIsNull() throws Exception {
        assertNull(DataReader.readResource(DataReader.resourcePrefix + "img/no-such-file.img"));
    }
}
