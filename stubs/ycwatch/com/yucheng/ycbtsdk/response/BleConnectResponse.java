// Stand-in for the YC BT SDK (com.yucheng.ycbtsdk): connect result (0 ok, 1 failed, 2 timed out) and link state (3 dropped, 10 ready).
package com.yucheng.ycbtsdk.response;

public interface BleConnectResponse {
    void onConnectResponse(int state);
}
