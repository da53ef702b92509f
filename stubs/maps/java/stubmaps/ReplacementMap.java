/*
 * Replacement map (stubs/maps): stands in for the Google Maps renderer, which lives in the Play
 * services APK and can't run here. It is not a renderer: it is a GoogleMap (play-services-maps'
 * own class) over a recording delegate, which a test hands to the app's onMapReady. The map keeps
 * what the app adds (markers with their title, position and icon, settings, listeners), moves its
 * camera as the app's camera updates ask (Web Mercator over the map view's size) and then reports
 * the move to the camera listeners on the main thread, as the real map does, and taps a marker
 * through the marker-click listener the app set. CameraUpdateFactory and BitmapDescriptorFactory,
 * which MapsInitializer would connect to Play services, are connected to this map's own factories.
 * Only the calls the app and android-maps-utils make are answered; others throw.
 */
package stubmaps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzl;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class ReplacementMap {

    private static final float MAX_ZOOM = 21f;

    /** The map the app's onMapReady is given. */
    public final GoogleMap googleMap;

    private final View view;
    private final List<MarkerState> markers = new CopyOnWriteArrayList<>();
    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);

    /** A map drawn in the given view (the map fragment's), whose size the camera fits. */
    public ReplacementMap(View view) {
        this.view = view;
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, ReplacementMap::cameraUpdate));
        BitmapDescriptorFactory.zza(proxy(zze.class, (method, args) -> ObjectWrapper.wrap(args == null ? "default" : args[0])));
        googleMap = new GoogleMap(proxy(IGoogleMapDelegate.class, this::map));
    }

    /** The markers on the map now. */
    public List<Marker> markers() {
        List<Marker> list = new ArrayList<>();
        for (MarkerState marker : markers) list.add(new Marker(marker.delegate));
        return list;
    }

    /** What a marker's icon was made from (a resource id, a Bitmap, a hue), or "default". */
    public Object icon(Marker marker) {
        return ObjectWrapper.unwrap((IObjectWrapper) state(marker).properties.get("Icon"));
    }

    public CameraPosition camera() {
        return camera;
    }

    /** A setting the app made on the map or its UI settings, such as "MyLocationEnabled". */
    public Object setting(String name) {
        return settings.get(name);
    }

    /** Taps a marker: the marker-click listener the app set is told. */
    public boolean tap(Marker marker) {
        // Only the app's listener is told here. In Google Maps, when that listener returns false,
        // the camera also centres on the marker and its info window opens; this map does neither.
        zzar listener = (zzar) settings.get("OnMarkerClickListener");
        if (listener == null) return false;
        try {
            return listener.zza(state(marker).delegate);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private MarkerState state(Marker marker) {
        for (MarkerState candidate : markers) if (new Marker(candidate.delegate).equals(marker)) return candidate;
        throw new IllegalArgumentException("not on the map: " + marker.getTitle());
    }

    // The map's delegate: camera, markers, projection, UI settings; set*/get*/is* calls are kept.
    private Object map(Method method, Object[] args) {
        switch (method.getName()) {
            case "getCameraPosition": return camera;
            case "getMaxZoomLevel": return MAX_ZOOM;
            case "getMinZoomLevel": return 2f;
            case "moveCamera":
            // animateCamera jumps at once here, exactly like moveCamera, with no animation time,
            // unlike Google Maps.
            case "animateCamera":
                Function<ReplacementMap, CameraPosition> update = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                camera = update.apply(this);
                new Handler(Looper.getMainLooper()).post(this::cameraMoved);
                return null;
            case "addMarker":
                MarkerState marker = new MarkerState((MarkerOptions) args[0]);
                markers.add(marker);
                return marker.delegate;
            case "clear":
                markers.clear();
                return null;
            case "getProjection": return proxy(IProjectionDelegate.class, this::projection);
            case "getUiSettings": return proxy(IUiSettingsDelegate.class, (m, a) -> keep(settings, m, a));
            default: return keep(settings, method, args);
        }
    }

    /**
     * Only the camera change and idle listeners are called here; other camera listeners the app
     * sets are kept but never told, unlike in Google Maps.
     */
    private void cameraMoved() {
        try {
            zzl change = (zzl) settings.get("OnCameraChangeListener");
            if (change != null) change.onCameraChange(camera);
            zzn idle = (zzn) settings.get("OnCameraIdleListener");
            if (idle != null) idle.onCameraIdle();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    // A set*/get*/is* call kept in, or answered from, the given values.
    private static Object keep(Map<String, Object> values, Method method, Object[] args) {
        String name = method.getName();
        if (name.startsWith("set") && args != null && args.length == 1) {
            if (args[0] == null) values.remove(name.substring(3)); else values.put(name.substring(3), args[0]);
            return method.getReturnType() == boolean.class ? true : null;
        }
        String key = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
        if (key != null && (args == null || args.length == 0)) {
            Object value = values.get(key);
            return value != null || method.getReturnType() != boolean.class ? value : false;
        }
        throw new UnsupportedOperationException("the replacement map does not answer " + name);
    }

    // The projection of the view's size around the camera target.
    private Object projection(Method method, Object[] args) {
        // Tilt and bearing are left out of this projection, while Google Maps' projection accounts
        // for both.
        CameraPosition at = camera;
        double scale = 256 * Math.pow(2, at.zoom);
        double[] centre = mercator(at.target);
        switch (method.getName()) {
            case "getVisibleRegion": {
                double halfWidth = width() / 2.0 / scale, halfHeight = height() / 2.0 / scale;
                LatLng nearLeft = latLng(centre[0] - halfWidth, centre[1] + halfHeight);
                LatLng nearRight = latLng(centre[0] + halfWidth, centre[1] + halfHeight);
                LatLng farLeft = latLng(centre[0] - halfWidth, centre[1] - halfHeight);
                LatLng farRight = latLng(centre[0] + halfWidth, centre[1] - halfHeight);
                return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
            }
            case "toScreenLocation": {
                double[] point = mercator((LatLng) args[0]);
                return ObjectWrapper.wrap(new Point(
                    (int) Math.round(width() / 2.0 + (point[0] - centre[0]) * scale),
                    (int) Math.round(height() / 2.0 + (point[1] - centre[1]) * scale)));
            }
            case "fromScreenLocation": {
                Point point = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                return latLng(centre[0] + (point.x - width() / 2.0) / scale, centre[1] + (point.y - height() / 2.0) / scale);
            }
            default: throw new UnsupportedOperationException("the replacement map does not answer " + method.getName());
        }
    }

    /**
     * Without a laid-out view this map assumes 320 by 470 pixels, whereas Google Maps throws
     * IllegalStateException when newLatLngBounds with padding is applied before the map has a
     * size.
     */
    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : 320;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : 470;
    }

    // The camera updates that CameraUpdateFactory hands out: the new camera of the map they move.
    private static Object cameraUpdate(Method method, Object[] args) {
        Function<ReplacementMap, CameraPosition> update;
        switch (method.getName()) {
            case "newLatLngZoom":
                update = map -> new CameraPosition((LatLng) args[0], Math.min((Float) args[1], MAX_ZOOM), map.camera.tilt, map.camera.bearing);
                break;
            case "newLatLng":
                update = map -> new CameraPosition((LatLng) args[0], map.camera.zoom, map.camera.tilt, map.camera.bearing);
                break;
            case "newLatLngBounds":
                update = map -> map.fit((LatLngBounds) args[0], (Integer) args[1]);
                break;
            default: throw new UnsupportedOperationException("the replacement map does not answer " + method.getName());
        }
        return ObjectWrapper.wrap(update);
    }

    // The centre of the bounds at the greatest zoom that shows them whole inside the padding.
    private CameraPosition fit(LatLngBounds bounds, int padding) {
        double[] southWest = mercator(bounds.southwest), northEast = mercator(bounds.northeast);
        double width = northEast[0] - southWest[0];
        if (width < 0) width += 1;
        double height = southWest[1] - northEast[1];
        double scale = Math.min(width == 0 ? Double.MAX_VALUE : (width() - 2.0 * padding) / width,
            height == 0 ? Double.MAX_VALUE : (height() - 2.0 * padding) / height);
        double zoom = scale > 0 ? Math.log(scale / 256) / Math.log(2) : 2;
        LatLng centre = latLng(southWest[0] + width / 2, (southWest[1] + northEast[1]) / 2);
        return new CameraPosition(centre, (float) Math.max(2, Math.min(MAX_ZOOM, zoom)), camera.tilt, camera.bearing);
    }

    // Web Mercator in world units 0..1 (x east, y south).
    private static double[] mercator(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return new double[] {(point.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    private static LatLng latLng(double x, double y) {
        double longitude = ((x % 1 + 1) % 1) * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }

    // A marker's delegate: its options, then what the app and android-maps-utils set.
    private final class MarkerState implements Handling {
        final Map<String, Object> properties = new ConcurrentHashMap<>();
        final zzt delegate = proxy(zzt.class, this);

        MarkerState(MarkerOptions options) {
            properties.put("Position", options.getPosition());
            if (options.getTitle() != null) properties.put("Title", options.getTitle());
            if (options.getSnippet() != null) properties.put("Snippet", options.getSnippet());
            properties.put("Icon", options.getIcon() == null ? ObjectWrapper.wrap("default") : options.getIcon().zzb());
            properties.put("Visible", options.isVisible());
            properties.put("Alpha", options.getAlpha());
        }

        @Override
        public Object handle(Method method, Object[] args) {
            switch (method.getName()) {
                case "remove": markers.remove(this); return null;
                case "getId": return "m" + System.identityHashCode(delegate);
                case "zzj": return args == null ? System.identityHashCode(delegate) : (Object) (args[0] == delegate);
                case "zzg": properties.put("Icon", args[0]); return null;
                case "zze": properties.put("Tag", args[0]); return null;
                case "zzk": return properties.get("Tag");
                // These calls do nothing here, so showInfoWindow opens no info window as it would
                // in Google Maps.
                case "setAnchor": case "setInfoWindowAnchor": case "showInfoWindow": case "hideInfoWindow": return null;
                default: break;
            }
            return keep(properties, method, args);
        }
    }

    private interface Handling {
        Object handle(Method method, Object[] args) throws Throwable;
    }

    private static <T> T proxy(Class<T> type, Handling handling) {
        return proxy(type, (InvocationHandler) (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return self == args[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return type.getSimpleName() + "@replacement";
                }
            }
            if (method.getName().equals("asBinder")) return null;
            return handling.handle(method, args);
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(ReplacementMap.class.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
