// Stand-in for the YC BT SDK (com.yucheng.ycbtsdk): a scanned watch; equal when the MAC is.
package com.yucheng.ycbtsdk.bean;

public class ScanDeviceBean {
    private final String mac, name;
    private final int rssi;

    public ScanDeviceBean(String mac, String name, int rssi) {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
    }

    public String getDeviceMac() { return mac; }

    public String getDeviceName() { return name; }

    public int getDeviceRssi() { return rssi; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScanDeviceBean && mac.equalsIgnoreCase(((ScanDeviceBean) o).mac);
    }

    @Override
    public int hashCode() { return mac.toUpperCase().hashCode(); }
}
