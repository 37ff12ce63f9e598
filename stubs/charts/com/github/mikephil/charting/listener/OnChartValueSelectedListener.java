// Stands in for MPAndroidChart's OnChartValueSelectedListener (com.github.mikephil.charting.listener); Java, as in
// the library, so callers may take the entry and highlight as nullable or not.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
