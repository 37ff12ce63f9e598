// Stand-in for the YC BT SDK (com.yucheng.ycbtsdk): one watch found by a scan.
package com.yucheng.ycbtsdk.response;

import com.yucheng.ycbtsdk.bean.ScanDeviceBean;

public interface BleScanResponse {
    void onScanResponse(int code, ScanDeviceBean device);
}
