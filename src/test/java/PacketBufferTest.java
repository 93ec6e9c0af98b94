import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PacketBufferTest {
    @Test
    public void writtenValuesReadBackInOrder() {
        PacketBuffer out = new PacketBuffer();
        out.writeByte((byte) -3);
        out.writeShort((short) 9253);
        out.writeInt(-123456789);
        out.writeLong(0x0102030405060708L);
        out.writeBoolean(true);
        out.writeString("Xin chào");
        out.writeString("");
        byte[] bytes = out.toByteArray();

        PacketBuffer in = new PacketBuffer();
        in.setData(bytes, bytes.length);
        assertEquals(-3, in.readByte());
        assertEquals(9253, in.readShort());
        assertEquals(-123456789, in.readInt());
        assertEquals(0x0102030405060708L, in.readLong());
        assertEquals(true, in.readBoolean());
        assertEquals("Xin chào", in.readString());
        assertEquals("", in.readString());
        assertEquals(bytes.length, in.getPosition());
    }

    @Test
    public void numbersAreBigEndian() {
        PacketBuffer out = new PacketBuffer();
        out.writeInt(0x01020304);
        out.writeShort((short) 0x0506);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, out.toByteArray());
    }
}
