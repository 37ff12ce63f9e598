/*
 * Holds transmit and receive MTU values, a PHY speed and dleLength, each set on its own with no
 * checks.
 */
package com.talbeto.sdk.bean;

/**
 * MTU details from the watch.
 */
public class TGMtuInfo {
    private int txMtu, rxMtu, phySpeed, dleLength;

    public void setTxMtu(int txMtu) { this.txMtu = txMtu; }
    public void setRxMtu(int rxMtu) { this.rxMtu = rxMtu; }
    public void setPhySpeed(int phySpeed) { this.phySpeed = phySpeed; }
    public void setDleLength(int dleLength) { this.dleLength = dleLength; }
}
