/**
 * Bản ghi thông tin của một mục dữ liệu lưu trữ
 * 
 */
final class SaveRecord
{
    /** Mã định danh dữ liệu */
    public String dataId;
    /** Phiên bản dữ liệu */
    public short version;
    /** Ngày lưu cuối cùng */
    public int lastDate;
    /** Kích thước dữ liệu */
    public short dataSize;
    /** Loại dữ liệu (4 bit thấp) và cờ file (bit 0x80) */
    public byte dataType = 0;
    /** Giá trị bổ sung */
    public int extraValue = -1;
    /** Dữ liệu thô */
    public byte[] raw;
    /** Chỉ số thông tin */
    public int infoIndex = -1;
    /** Trạng thái của bản ghi */
    public byte state = 0;
    /** Kích thước bản ghi khi chuyển thành mảng byte */
    public static byte recordSize = 16;

    /**
     * Constructor mặc định
     */
    public SaveRecord()
    {
    }

    /**
     * Constructor đầy đủ tham số
     * 
     * @param dataId     Mã định danh
     * @param version    Phiên bản
     * @param lastDate   Ngày lưu, -1 để lấy thời gian hiện tại
     * @param dataSize   Kích thước dữ liệu
     * @param type       Loại dữ liệu
     * @param isFile     Có phải file không
     * @param extraValue Giá trị bổ sung
     */
    public SaveRecord(String dataId, int version, int lastDate, int dataSize, byte type, boolean isFile, int extraValue)
    {
        this.dataId = dataId;
        // version and dataSize are cast to short, so values above 32767 wrap.
        this.version = (short) version;
        this.lastDate = lastDate;
        if (lastDate == -1)
        {
            updateTimestamp();
        }
        this.dataSize = (short) dataSize;
        // Set cờ file nếu cần
        if (isFile)
        {
            // The file flag is set before type is added, so type must stay within 0 to 15 to keep
            // it apart from the flag. A file of type 3 stores 0x83.
            dataType |= 0x80;
            state = 3;
        }
        dataType += type;
        this.extraValue = extraValue;
    }

    /**
     * Chuyển đối tượng sang chuỗi để debug
     * 
     * @return Chuỗi mô tả đối tượng
     */
    public final String toString()
    {
        return "[dataType=" + (dataType & 0xf) + ",dataId=" + dataId + ",version=" + version + ",lastDate=" + lastDate + ",dataSize=" + dataSize + ",isFile=" + isFile()
                + ",state=" + state + ",infoIndex=" + infoIndex + "]";
    }

    /**
     * Cập nhật ngày lưu
     */
    public final void updateTimestamp()
    {
        // Keeps the last 8 decimal digits of the time in seconds. 1234567890 becomes 34567890.
        lastDate = (int) (UiPainter.currentTime() / 1000L) % 100000000;
    }

    /**
     * Parse dữ liệu từ mảng byte về các trường của SaveRecord
     * 
     * @param data Mảng byte dữ liệu
     * @return true nếu parse thành công, false nếu lỗi
     */
    public final boolean parse(byte[] data)
    {
        // Kiểm tra độ dài dữ liệu
        if (data != null && data.length == recordSize)
        {
            // Only a record of exactly recordSize bytes is read. Null or any other length returns
            // false and changes no field. dataId comes back as the decimal text of a short.
            try
            {
                int offset = 0;
                // Lấy dataId
                dataId = String.valueOf(DataReader.readShort(data, 0));
                // Lấy version
                version = DataReader.readShort(data, 2);
                // Lấy lastDate
                lastDate = DataReader.readInt(data, 4);
                // Lấy dataSize
                dataSize = DataReader.readShort(data, 8);
                // Lấy dataType
                dataType = data[10];
                // Lấy extraValue
                extraValue = DataReader.readInt(data, 11);
                // Lấy state
                state = data[15];
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Chuyển các trường của SaveRecord thành mảng byte để lưu trữ
     * 
     * @return Mảng byte đại diện cho SaveRecord
     */
    public final byte[] toBytes()
    {
        // The 16 bytes are laid out as: 0 id (short), 2 version (short), 4 lastDate (int), 8
        // dataSize (short), 10 dataType, 11 extraValue (int), 15 state. parse reads the same
        // offsets. parseInt throws if dataId is not a number.
        byte[] data = new byte[recordSize];
        int offset = 0;
        // Ghi dataId
        DataReader.writeShort(data, 0, Integer.parseInt(dataId));
        // Ghi version
        DataReader.writeShort(data, 2, version);
        // Ghi lastDate
        DataReader.writeInt(data, 4, lastDate);
        // Ghi dataSize
        DataReader.writeShort(data, 8, dataSize);
        // Ghi dataType
        data[10] = dataType;
        // Ghi extraValue
        DataReader.writeInt(data, 11, extraValue);
        // Ghi state
        data[15] = state;
        return data;
    }

    /**
     * Kiểm tra xem bản ghi có phải là file không
     * 
     * @return true nếu là file, false nếu không
     */
    public final boolean isFile()
    {
        // Kiểm tra cờ file
        if ((dataType & 0x80) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Lấy loại dữ liệu thực tế
     * 
     * @return Loại dữ liệu (byte)
     */
    public final byte getDataType()
    {
        // Only the low 4 bits are kept, so the file flag in bit 0x80 never shows here.
        return (byte) (dataType & 0xf);
    }
}
