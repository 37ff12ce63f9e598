// Stands in for PhotoView's OnViewTapListener (com.github.chrisbanes.photoview): any single tap, view coordinates.
package com.github.chrisbanes.photoview;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
