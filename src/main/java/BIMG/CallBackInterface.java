/*
 * Declares the calls that the device runnables and the WebSocket client make into the main object.
 * These calls carry device replies as buffers, server commands and refresh timings, server swaps
 * and redirects, and reads and writes of setting files. The two state queries report how the
 * device and historian links stand.
 */
package BIMG;

import java.nio.ByteBuffer;

/**
 * What the device runnables and the server link hand back to the main thread.
 */
public interface CallBackInterface {

    void mainThreadCallbackSCPI(ByteBuffer response);

    void mainThreadCallbackBE10(ByteBuffer response);

    void mainThreadCallbackPAC3200(ByteBuffer response);

    void mainThreadCallbackWS(ByteBuffer byteMessage);

    void mainThreadCallbackWS_NormalRefreshSetting(ByteBuffer byteMessage);

    void mainThreadCallbackWS_EnergyRefreshSetting(ByteBuffer byteMessage);

    void mainThreadCallbackWS_ServerSettingTime(String serverTime);

    void mainThreadCallbackWS_ExchangeServerWS();

    void mainThreadCallbackWS_ServerRedirecting(boolean masterFlag, String assignedServerName);

    void mainThreadCallbackWS_PiSystemSetting(byte[] ipBuf, String rootElementWebID);

    /**
     * The boot flag and the index character together pick which stored setting text is written.
     */
    void mainThreadCallbackWS_SavingToFile(boolean bootFlag, char index, String setting);

    /**
     * Returns the stored text for the same flag and index pair used when saving.
     */
    String mainThreadCallbackWS_LoadingFromFile(boolean bootFlag, char index);

    String mainThreadCallbackWS_CurrentWiFiRouter();

    int mainThreadCallbackWS_DeviceCommState();

    int mainThreadCallbackWS_PiSystemState();
}
