// Stands in for AMap's map controller (com.amap.api.maps.AMap): keeps the camera, the markers, circles and polylines
// put on the map, its gesture settings and the my-location layer, which reports what AMapLocationClient reports (the
// location a test set with AMapLocationClient.setTestLocation). Java, as in the SDK, so callers may use either the
// getter/setter or the property form. Draws nothing.
package com.amap.api.maps;

import android.graphics.Point;
import android.location.Location;
import android.view.View;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final View mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    // The SDK's opening camera: Beijing at zoom 10.
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(39.90923, 116.397428), 10f);
    private Point centerPoint;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<OnCameraChangeListener> cameraListeners = new ArrayList<>();
    private final List<OnMarkerClickListener> markerClickListeners = new ArrayList<>();
    private final List<OnMyLocationChangeListener> myLocationListeners = new ArrayList<>();
    private MyLocationStyle myLocationStyle;
    private AMapLocationClient myLocationClient;

    public AMap(View mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public Projection getProjection() { return projection; }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    /** The screen point the camera target sits at: the one set by setPointToCenter, else the view's centre. */
    Point getCenterPoint() {
        return centerPoint != null ? centerPoint : new Point(mapView.getWidth() / 2, mapView.getHeight() / 2);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition, projection);
        for (OnCameraChangeListener l : new ArrayList<>(cameraListeners)) {
            l.onCameraChange(cameraPosition);
            l.onCameraChangeFinish(cameraPosition);
        }
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public void setPointToCenter(int x, int y) { centerPoint = new Point(x, y); }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public List<Marker> getMapScreenMarkers() { return new ArrayList<>(markers); }

    /** Test-facing: the circles and polylines on the map. */
    public List<Circle> getCircles() { return new ArrayList<>(circles); }

    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    public void clear() { clear(false); }

    /** The my-location layer is no overlay here, so both forms remove markers, circles and polylines. */
    public void clear(boolean isKeepMyLocationOverlay) {
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public void addOnCameraChangeListener(OnCameraChangeListener listener) { cameraListeners.add(listener); }

    public void addOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListeners.add(listener); }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListeners.clear();
        markerClickListeners.add(listener);
    }

    public void addOnMyLocationChangeListener(OnMyLocationChangeListener listener) { myLocationListeners.add(listener); }

    public MyLocationStyle getMyLocationStyle() { return myLocationStyle; }

    public void setMyLocationStyle(MyLocationStyle style) { myLocationStyle = style; }

    public boolean isMyLocationEnabled() { return myLocationClient != null; }

    /** On: a location client follows the (test) location and hands each fix to the my-location listeners. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == isMyLocationEnabled()) return;
        if (!enabled) {
            myLocationClient.onDestroy();
            myLocationClient = null;
            return;
        }
        myLocationClient = new AMapLocationClient(mapView.getContext());
        myLocationClient.setLocationOption(new AMapLocationClientOption());
        myLocationClient.setLocationListener(location -> {
            for (OnMyLocationChangeListener l : new ArrayList<>(myLocationListeners)) l.onMyLocationChange(location);
        });
        myLocationClient.startLocation();
    }
}
