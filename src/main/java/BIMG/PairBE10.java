package BIMG;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A BE10 command set: the buffer its decoded values go into (serial first) and its requests.
 */
public class PairBE10 {
    /**
     * Both are kept as given, not copied, so whoever built them shares them with the device
     * worker.
     */
    private final ByteBuffer requestByteBuffer;
    private final List<BE10_Data> BE10_DataRequestList;

    public PairBE10(ByteBuffer requestByteBuffer, List<BE10_Data> BE10_DataRequestList) {
        this.requestByteBuffer = requestByteBuffer;
        this.BE10_DataRequestList = BE10_DataRequestList;
    }

    public ByteBuffer getRequestByteBuffer() { return requestByteBuffer; }

    public List<BE10_Data> getBE10_DataRequestList() { return BE10_DataRequestList; }
}
