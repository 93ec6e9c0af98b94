/*
 * Base for loadable items named by a numeric id string. Loading goes through readFrom, which here
 * accepts any stream, and records the outcome in loadState. The value is 0 after a reset, 2 on
 * failure or exception, and 3 on success, which isLoaded checks. setId and setIdString keep
 * numericId and resourceName in step.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Resource extends GameObject {
    public boolean isLoaded() {
        if(loadState == 3)
            return true;
        else
            return false;
    }

    public final int getIdValue() {
        if(resourceName == null)
            return -1;
        // Throws NumberFormatException when the name is not a decimal integer.
        return Integer.parseInt(resourceName);
    }

    /**
     * Clears the neighbour links, phase and visited flag, and returns loadState to 0.
     */
    public void update() {
        lruOlder = null;
        lruNewer = null;
        phase = 0;
        visited = false;
        loadState = 0;
    }

    public boolean readFrom(InputStream inputstream)
        throws Exception {
        return true;
    }

    public boolean loadFromResource() {
        try {
            String s;
            // The path is the prefix, then the kind's store name, a slash, the resource name, a
            // dot and the store name again; store S and name 12 give prefix followed by S/12.S.
            if(readFrom(getClass().getResourceAsStream((new StringBuffer()).append(DataReader.resourcePrefix).append(s = RecordCache.kindStoreNames[folderIndex]).append("/").append(resourceName).append(".").append(s).toString()))) {
                loadState = 3;
                return true;
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        loadState = 2;
        return false;
    }

    public boolean loadFromBytes(byte abyte0[]) {
        try {
            if(readFrom(new ByteArrayInputStream(abyte0))) {
                loadState = 3;
                return true;
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        loadState = 2;
        return false;
    }

    public final void setIdString(String s) {
        resourceName = s;
        // The cast to short keeps only the low 16 bits of larger ids.
        numericId = (short)(s != null ? Integer.parseInt(s) : -1);
    }

    public final void setId(short word0) {
        numericId = word0;
        resourceName = String.valueOf(word0);
    }

    public short numericId;
    public Resource lruNewer;
    public Resource lruOlder;
    public String resourceName;
    public boolean visited;
    public byte folderIndex;
    public byte loadState;
    public short extra;
    public byte phase;

    public Resource()
    {
        visited = false;
        loadState = 0;
        extra = 0;
        phase = 0;
    }
}
