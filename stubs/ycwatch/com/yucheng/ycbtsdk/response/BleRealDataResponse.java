// Stand-in for the YC BT SDK (com.yucheng.ycbtsdk): real-time data while an ECG test or a sport runs.
package com.yucheng.ycbtsdk.response;

import java.util.HashMap;

public interface BleRealDataResponse {
    void onRealDataResponse(int type, HashMap map);
}
