// Stand-in for the inuker BLE library bundled with the G-series watch SDK: scan callbacks (see app.standin.GWatch).
package com.inuker.bluetooth.library.search.response;
import com.inuker.bluetooth.library.search.SearchResult;
public interface SearchResponse { void onSearchStarted(); void onDeviceFounded(SearchResult device); void onSearchStopped(); void onSearchCanceled(); }
