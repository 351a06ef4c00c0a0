package BIMG;

/**
 * One BE10 Modbus request, how its reply is converted, and where the value goes in the refresh buffer.
 */
public class BE10_Data {
    /**
     * Raw Modbus request bytes for this value, kept as given rather than copied.
     */
    byte[] requestComd;
    MethodCVT_BE10 mCVT;
    /**
     * The constructor does not set this, so it starts at 0.
     */
    int indexByteBuf;

    public BE10_Data(byte[] requestComd, MethodCVT_BE10 mCVT) {
        this.requestComd = requestComd;
        this.mCVT = mCVT;
    }
}
