// Stand-in for the YC BT SDK (com.yucheng.ycbtsdk): an event the watch sends on its own (map keys dataType, data, datas).
package com.yucheng.ycbtsdk.response;

import java.util.HashMap;

public interface BleDeviceToAppDataResponse {
    void onDataResponse(int code, HashMap map);
}
