// Stand-in for the G-series watch SDK (com.evmero.protocol and the bundled com.inuker.bluetooth library): a callback the app hands in; see app.standin.GWatch.
package com.evmero.protocol.listener.data;
import com.evmero.protocol.model.datas.FunctionSocailMsgData;
public interface ISocialMsgDataListener { void onSocialMsgSupportDataChange(FunctionSocailMsgData data); void onSocialMsgSupportDataChange2(FunctionSocailMsgData data); }
