package BIMG;

import java.util.ArrayList;
import java.util.List;

/**
 * A historian tag map as kept in a MapTagPiSfor*.xml file.
 */
public class MapData {
    /**
     * The constructor leaves this null.
     */
    String PiSystemURL;
    String RootElementWebID;
    List<MapWebID> MapWebIDs = new ArrayList<>();

    public MapData(String RootElementWebID) {
        this.RootElementWebID = RootElementWebID;
    }
}
