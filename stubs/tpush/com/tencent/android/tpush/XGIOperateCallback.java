// Stands in for Tencent push's XGIOperateCallback (com.tencent.android.tpush); Java, as in the SDK, so callers may
// take the data and message as nullable or not.
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
