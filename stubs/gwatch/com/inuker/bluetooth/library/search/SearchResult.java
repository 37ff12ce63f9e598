// Stand-in for the inuker BLE library bundled with the G-series watch SDK: one device found by a scan (see app.standin.GWatch).
package com.inuker.bluetooth.library.search;
public class SearchResult {
    public final int rssi; private final String address, name;
    public SearchResult(String address, String name, int rssi) { this.address = address; this.name = name; this.rssi = rssi; }
    public String getAddress() { return address; }
    public String getName() { return name; }
}
