package BIMG;

/**
 * A command waiting for a device: its operating serial number with Modbus bytes or SCPI text.
 */
public class Pair {
    private final int key;
    /**
     * Only the field passed to the constructor is set. The other stays null.
     */
    private byte[] valueBytes;
    private String valueStr;

    public Pair(int key, byte[] valueBytes) {
        this.key = key;
        this.valueBytes = valueBytes;
    }

    public Pair(int key, String valueStr) {
        this.key = key;
        this.valueStr = valueStr;
    }

    public int getKey() { return key; }

    public byte[] getValueBytes() { return valueBytes; }

    public String getValueStr() { return valueStr; }
}
