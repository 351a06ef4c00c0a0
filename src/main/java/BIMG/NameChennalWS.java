/*
 * Names the three WebSocket channel slots: master, standby, and default-server search.
 */
package BIMG;

public enum NameChennalWS {
    MASTER, STANDBY, AUTODEFAULTSEARCH
}
