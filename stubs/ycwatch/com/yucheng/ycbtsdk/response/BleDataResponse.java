// Stand-in for the YC BT SDK (com.yucheng.ycbtsdk): a command's answer. code 0 = done, ratio 1f = complete.
package com.yucheng.ycbtsdk.response;

import java.util.HashMap;

public interface BleDataResponse {
    void onDataResponse(int code, float ratio, HashMap map);
}
