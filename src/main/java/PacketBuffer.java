/*
 * Reads and writes big-endian integers, booleans and length-prefixed UTF-8 strings at one cursor
 * over a byte array. Writing starts with rewind and fills the array from position 0; toByteArray
 * then copies out exactly the bytes written. Reading starts with setData, which copies the input,
 * or with setBuffer, which reads the caller's array in place. Each read or write moves the cursor
 * by its width, and the last* fields keep the value each reader returned most recently.
 */
import java.io.UnsupportedEncodingException;

public final class PacketBuffer
{
    private byte[] buffer;
    private int position = 0;
    /**
     * Byte count given to setData; setBuffer and the writers leave it unchanged.
     */
    public int length;
    private byte[] longBytes;
    private byte[] intBytes;
    private byte[] shortBytes;
    private byte[] stringBytes;
    private byte lastByte;
    private int lastInt;
    private String lastString;
    private short lastShort;
    private long lastLong;

    public PacketBuffer()
    {
        longBytes = new byte[8];
        intBytes = new byte[4];
        shortBytes = new byte[2];
        length = 0;
        // Fixed 1024-byte write area that the writers never grow; writing past its end throws
        // ArrayIndexOutOfBoundsException.
        buffer = new byte[1024];
        position = 0;
    }

    /**
     * Copies the first length bytes of data, so later changes to data do not affect reads.
     */
    public final void setData(byte[] data, int length)
    {
        this.length = length;
        position = 0;
        buffer = new byte[length];
        System.arraycopy(data, 0, buffer, 0, length);
    }

    /**
     * Reads data itself with no copy; length keeps its previous value.
     */
    public final void setBuffer(byte[] data)
    {
        position = 0;
        buffer = data;
    }

    /**
     * Afterwards the buffer is null, so any read or write throws until setData or setBuffer
     * supplies an array.
     */
    public final void clear()
    {
        position = 0;
        length = 0;
        buffer = null;
    }

    public final void rewind()
    {
        position = 0;
    }

    public final int getPosition()
    {
        return position;
    }

    /**
     * High 32 bits go to bytes 0 to 3 and low 32 bits to bytes 4 to 7, each big-endian; 1L << 32
     * is written as 00 00 00 01 00 00 00 00.
     */
    public final void writeLong(long value)
    {
        longBytes[3] = ((byte)(int)(value >> 32 & 255L));
        longBytes[2] = ((byte)(int)((value >> 32 & 65280L) >> 8));
        longBytes[1] = ((byte)(int)((value >> 32 & 16711680L) >> 16));
        longBytes[0] = ((byte)(int)((value >> 32 & 0xFF000000) >> 24));
        longBytes[7] = ((byte)(int)(value & 255L));
        longBytes[6] = ((byte)(int)((value & 65280L) >> 8));
        longBytes[5] = ((byte)(int)((value & 16711680L) >> 16));
        longBytes[4] = ((byte)(int)((value & 0xFF000000) >> 24));
        System.arraycopy(longBytes, 0, buffer, position, 8);
        position += 8;
    }

    /**
     * Example: 0x01020304 is written as 01 02 03 04.
     */
    public final void writeInt(int value)
    {
        intBytes[3] = ((byte)(0xFF & value));
        intBytes[2] = ((byte)((0xFF00 & value) >> 8));
        intBytes[1] = ((byte)((0xFF0000 & value) >> 16));
        intBytes[0] = ((byte)((0xFF000000 & value) >> 24));
        System.arraycopy(intBytes, 0, buffer, position, 4);
        position += 4;
    }

    public final void writeShort(short value)
    {
        shortBytes[1] = ((byte)(value & 0xFF));
        shortBytes[0] = ((byte)((value & 0xFF00) >> 8));
        System.arraycopy(shortBytes, 0, buffer, position, 2);
        position += 2;
    }

    public final void writeByte(byte value)
    {
        buffer[position] = value;
        position += 1;
    }

    public final void writeBoolean(boolean value)
    {
        if (value)
        {
            writeByte((byte) 1);
            return;
        }
        writeByte((byte) 0);
    }

    /**
     * Writes a 2-byte length and then the UTF-8 bytes. Null and the empty string both become
     * length 0, which readString returns as an empty string. The length counts bytes, not
     * characters, so "aé" has length 3.
     */
    public final void writeString(String value)
    {
        short size;
        if ((value == null) || (value.equals("")))
        {
            writeShort((short) 0);
            return;
        }
        try
        {
            stringBytes = value.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        size = (short)stringBytes.length;
        writeShort(size);
        System.arraycopy(stringBytes, 0, buffer, position, size);
        position += size;
    }

    /**
     * Copies only the bytes before the cursor, so unused space in the 1024-byte area is left out.
     */
    public final byte[] toByteArray()
    {
        byte[] result = new byte[position];
        System.arraycopy(buffer, 0, result, 0, position);
        return result;
    }

    public final byte readByte()
    {
        lastByte = buffer[position];
        position += 1;
        return lastByte;
    }

    /**
     * Example: byte 0xFF reads as 255 here and as -1 through readByte.
     */
    public final int readUnsignedByte()
    {
        lastInt = (buffer[position] & 0xFF);
        position += 1;
        return lastInt;
    }

    public final boolean readBoolean()
    {
        return readByte() != 0;
    }

    public final int readInt()
    {
        lastInt = ((buffer[position] & 0xFF) << 24 | (buffer[(position + 1)] & 0xFF) << 16 | (buffer[(position + 2)] & 0xFF) << 8 | buffer[(position + 3)] & 0xFF);
        position += 4;
        return lastInt;
    }

    public final long readLong()
    {
        lastLong = ((buffer[(position + 0)] & 255L) << 56 | (buffer[(position + 1)] & 255L) << 48 | (buffer[(position + 2)] & 255L) << 40 | (buffer[(position + 3)] & 255L) << 32 | (buffer[(position + 4)] & 255L) << 24 | (buffer[(position + 5)] & 255L) << 16 | (buffer[(position + 6)] & 255L) << 8 | (buffer[(position + 7)] & 255L) << 0);
        position += 8;
        return lastLong;
    }

    /**
     * Example: bytes 80 01 give -32767, since the value stays a signed short.
     */
    public final short readShort()
    {
        lastShort = ((short)((buffer[position] & 0xFF) << 8 | buffer[(position + 1)] & 0xFF));
        position += 2;
        return lastShort;
    }

    /**
     * A length of 0 or less returns an empty string after consuming only the 2-byte prefix.
     */
    public final String readString()
    {
        short length;
        if ((length = readShort()) > 0)
        {
            try
            {
                lastString = new String(buffer, position, length, "UTF-8");
            }
            catch (Exception ignored) {}
            position += length;
            return lastString;
        }
        return "";
    }

    /**
     * Allocates a new array of length bytes and moves the cursor past them.
     */
    public final byte[] readBytes(short length)
    {
        byte[] result = new byte[length];
        System.arraycopy(buffer, position, result, 0, length);
        position += length;
        return result;
    }

    /**
     * Copies length bytes into output at offset and returns output itself.
     */
    public final byte[] readBytesInto(byte[] output, int offset, short length)
    {
        System.arraycopy(buffer, position, output, offset, length);
        position += length;
        return output;
    }
}
