package BIMG;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One historian attribute: its tag name and the WebID of its stream.
 */
@XStreamAlias("MapWebID")
public class MapWebID {
    String TagName;
    /**
     * The constructor leaves this null. The XStream alias names the XML element.
     */
    String WebID;

    public MapWebID(String TagName) {
        this.TagName = TagName;
    }
}
