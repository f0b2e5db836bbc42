/*
 * Wraps an osmdroid MapView found inside a given layout and draws the driver's working picture on
 * it: other cars, the driver's own car, order stops with their routes, parking and zone outlines,
 * recent GPS points and the stored track, plus star, SOS and DTP markers. The constructor only
 * looks up views, so setup_map must run before any method that uses mapController or the two
 * itemized overlays, and setup_tiles chooses the base tile layer. Static lists keep the overlay
 * objects between redraws; each draw method removes its previous set from the map's overlay list,
 * rebuilds it and adds it back. Input comes from VarApplication globals and the GPS fields of
 * NotificationService, and drawPosition switches between a following navigation camera and an idle
 * view as the speed crosses a threshold.
 */
package elletra.taxidriver.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.maps.MyTileSource;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import elletra.taxidriver.maps.YandexTilesOverlay;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.FileBasedTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.simplefastpoint.LabelledGeoPoint;
import org.osmdroid.views.overlay.simplefastpoint.SimpleFastPointOverlay;
import org.osmdroid.views.overlay.simplefastpoint.SimpleFastPointOverlayOptions;
import org.osmdroid.views.overlay.simplefastpoint.SimplePointTheme;

public class HolderMap {

    /**
     * Every draw and clear method works on this view's overlay list; overlays paint in list order,
     * so later additions appear above earlier ones.
     */
    public MapView map;
    /**
     * Null until setup_map runs, so showPosition and drawPosition need setup_map to have been
     * called first.
     */
    public IMapController mapController;
    /**
     * btn_navi_on appears once the user drags the map (only when switch_map_move is on) and, when
     * tapped, hides again and lets drawPosition resume moving the camera; me starts hidden and is
     * toggled by showMe and hideMe.
     */
    public ImageView btn_navi_on, btn_navi, me;

    /**
     * road_overlay is the main route and before_road_overlay the second route decoded in
     * addMapOrder; clearRoute takes both off the map but keeps the references.
     */
    public Polyline road_overlay, before_road_overlay;

    /**
     * Receives the items from addMarkerSOS and addMarkerDTP; other cars are Marker overlays kept
     * in carList, not items of this overlay.
     */
    public ItemizedIconOverlay mCarsOverlay;
    /**
     * Holds the order stop pins added by addMarkerClient; clearMapOrders empties it together with
     * ordersList.
     */
    public ItemizedIconOverlay mOrdersOverlay;

    /**
     * These lists are static, so every HolderMap instance shares them; ordersList mirrors the
     * items put into mOrdersOverlay.
     */
    public static final ArrayList<OverlayItem> ordersList = new ArrayList<>();
    /**
     * Markers of other cars, each carrying its car id as Marker id; addMarkerCar looks markers up
     * by that id to move them instead of creating duplicates.
     */
    public static final ArrayList<Marker> carList = new ArrayList<>();

    /**
     * Closed outlines built by drawMapParkings and drawMapZones; the clear methods remove exactly
     * these objects from the map before the lists are emptied.
     */
    public static final ArrayList<Polyline> parkingList = new ArrayList<>();
    public static final ArrayList<Polyline> zoneList = new ArrayList<>();
    /**
     * Holds the driver's own car marker, whose id is the car_id setting; drawCurrentLocation
     * reuses it across calls.
     */
    public static final ArrayList<Marker> carMarker = new ArrayList<>();
    public static final ArrayList<OverlayItem> currentTrackList = new ArrayList<>();

    /**
     * Handed to the SimplePointTheme in setup_map; addMarkerStar appends LabelledGeoPoint entries
     * and ClearMarkers empties it. The click handler casts each tapped point to LabelledGeoPoint,
     * so any other IGeoPoint type placed here would fail on click.
     */
    public static final List<IGeoPoint> markerList = new ArrayList<IGeoPoint>();
    /**
     * Pending area to zoom to, set by addMapOrder and boundRoad and set back to null by whichever
     * delayed runnable uses it first.
     */
    public BoundingBox boundingBox;
    /**
     * drawPosition lowers the counter held by ActivityMain.holderMap by one per call; while it
     * stays above zero, nothing is moved or redrawn in navigation mode.
     */
    public int drawPositionTimeout = 0;

    /**
     * Set by the touch listener on a drag and cleared by btn_navi_on; while true, drawPosition
     * refreshes the location overlays without moving or turning the camera.
     */
    private boolean map_scroll = false;
    /**
     * When false, drawFreeCars, addMapOrder, the addMarker methods and the parking, zone, points
     * and track drawers return at once, and addMarkerClient returns null.
     */
    public boolean isMap = true;
    private boolean is_show = false;

    /**
     * Created on first use and then reused: the draw methods take the same object off the map,
     * give it new points and add it again.
     */
    public Polyline location_track_overlay;
    public Polyline location_points_overlay;

    /**
     * One provider and tiles overlay per online source, filled by the matching case of
     * setup_tiles.
     */
    public MapTileProviderBasic tileProviderYandex;
    public MapTileProviderBasic tileProviderGoogle;
    public MapTileProviderBasic tileProviderMapnik;
    public TilesOverlay tilesOverlayOffline;

    public YandexTilesOverlay tilesOverlayYandex;
    public TilesOverlay tilesOverlayGoogle;
    public TilesOverlay tilesOverlayMapnik;
    private View rootView;
    private FrameLayout view;
    private LinearLayout geo_view;
    private TextView text_speed;

    public HolderMap(View v) {
        init(v);
    }

    /**
     * Looks up the child views of the given root and hides the resume button, the me view and the
     * whole map container, so nothing is visible until show() is called.
     */
    private void init(View v) {
        rootView = v;
        view = rootView.findViewById(R.id.view_map);
        map = rootView.findViewById(R.id.map);
        geo_view = rootView.findViewById(R.id.geo_view);
        btn_navi = rootView.findViewById(R.id.btn_navi);
        btn_navi_on = rootView.findViewById(R.id.btn_navi_on);
        btn_navi_on.setVisibility(View.GONE);
        // Tapping clears map_scroll so the next drawPosition call recentres the camera.
        btn_navi_on.setOnClickListener(view -> {
            btn_navi_on.setVisibility(View.GONE);
            map_scroll = false;
        });
        text_speed = rootView.findViewById(R.id.text_speed);
        me = rootView.findViewById(R.id.me);
        me.setVisibility(View.GONE);
        me.setOnClickListener(view -> {
        });
        view.setVisibility(View.GONE);
    }

    public boolean isShow() {
        return is_show;
    }

    /**
     * Expects "latitude,longitude" with dot decimals, e.g. "55.75,37.61" gives GeoPoint(55.75,
     * 37.61) and an animation to zoom 17; a string without a comma throws
     * ArrayIndexOutOfBoundsException and a comma decimal fails parseDouble. Needs mapController,
     * so setup_map must have run.
     */
    public void showPosition(String t) {
        GeoPoint startPoint = new GeoPoint(Double.parseDouble(t.split(",")[0]), Double.parseDouble(t.split(",")[1]));
        mapController.animateTo(startPoint, 17.0, 0L);
    }

    /**
     * show and hide keep is_show in step with the container's visibility, which is what isShow
     * reports.
     */
    public void show() {
        is_show = true;
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        hide(true);
    }

    public void hide(boolean animation) {
        is_show = false;
        view.setVisibility(View.GONE);
    }

    public void showMe() {
        me.setVisibility(View.VISIBLE);
    }

    public void hideMe() {
        me.setVisibility(View.GONE);
    }

    public void hideSpeed() {
        text_speed.setVisibility(View.GONE);
    }

    public void showSpeed() {
        text_speed.setVisibility(View.VISIBLE);
    }

    /**
     * Configures osmdroid and the MapView and installs the order, cars and fast-point overlays;
     * the draw methods rely on mapController and the overlays created here.
     */
    public void setup_map() {

        // permitAll lifts StrictMode checks for the calling thread, so disk and network work done
        // on that thread is no longer reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Tiles are cached under the app cache folder in osmdroid/tile, and the user-agent value
        // is sent with each tile download.
        IConfigurationProvider osmConf = Configuration.getInstance();
        File basePath = new File(VarApplication.context.getCacheDir().getAbsolutePath(), "osmdroid");
        osmConf.setOsmdroidBasePath(basePath);
        osmConf.setUserAgentValue("dcc-taxi-driver");
        File tileCache = new File(osmConf.getOsmdroidBasePath().getAbsolutePath(), "tile");
        osmConf.setOsmdroidTileCache(tileCache);
        mapController = map.getController();
        // With destroy mode off the MapView is not torn down when it leaves the window;
        // onDestroyView calls map.onDetach itself.
        map.setDestroyMode(false);
        map.setTilesScaledToDpi(true);
        map.setMultiTouchControls(true);
        map.setDrawingCacheEnabled(true);
        map.setFlingEnabled(true);
        map.setClickable(true);
        map.setMinZoomLevel(7d);
        map.setMaxZoomLevel(18d);
        // 85.05112877980659 is the latitude limit of the Web Mercator projection the tiles use, so
        // vertical scrolling stops at the top and bottom edges of the tiled world.
        map.setVerticalMapRepetitionEnabled(false);
        map.setScrollableAreaLimitLatitude(85.05112877980659, -85.05112877980659, 0);

        // The start view comes from saved settings, with zoom 14 and point (0, 0) when they are
        // absent.
        mapController.setZoom(VarApplication.ds_main_settings.getConf("city_zoom", 14));
        mapController.setCenter(new GeoPoint(
                VarApplication.ds_main_settings.getConf("city_la", 0.0),
                VarApplication.ds_main_settings.getConf("city_lo", 0.0)));


        if (VarApplication.ds_main_settings.getConf("switch_map_move", false)) {
            // Returning false lets the MapView still handle the gesture; the listener only records
            // that the user moved the map.
            map.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    map_scroll = true;
                    btn_navi_on.setVisibility(View.VISIBLE);
                }
                return false;
            });
        }

        // The orders overlay is added first, so items in mCarsOverlay paint above order pins.
        mOrdersOverlay = new ItemizedIconOverlay<>(VarApplication.context, new ArrayList<OverlayItem>(), null);
        map.getOverlays().add(this.mOrdersOverlay);
        mCarsOverlay = new ItemizedIconOverlay<>(VarApplication.context, new ArrayList<OverlayItem>(), null);
        map.getOverlays().add(this.mCarsOverlay);

        // Only when switch_map_rotate is on can the user turn the map with a two-finger gesture.
        if (VarApplication.ds_main_settings.getConf("switch_map_rotate", false)) {
            final RotationGestureOverlay mRotationGestureOverlay = new RotationGestureOverlay(VarApplication.context, map);
            mRotationGestureOverlay.setEnabled(true);
            map.setMultiTouchControls(true);
            map.getOverlays().add(mRotationGestureOverlay);
        }

        // The true flag makes the theme use the labels of the LabelledGeoPoint entries, which are
        // drawn with textStyle.
        SimplePointTheme pt = new SimplePointTheme(markerList, true);

        Paint textStyle = new Paint();
        textStyle.setStyle(Paint.Style.FILL_AND_STROKE);
        textStyle.setColor(Color.parseColor("#0055ff"));
        textStyle.setTextAlign(Paint.Align.CENTER);
        textStyle.setTextSize(48);

        // MAXIMUM_OPTIMIZATION with 50 px cells thins dense point sets for drawing speed; points
        // are 20 px circles and respond to taps.
        SimpleFastPointOverlayOptions opt = SimpleFastPointOverlayOptions.getDefaultStyle()
                .setAlgorithm(SimpleFastPointOverlayOptions.RenderingAlgorithm.MAXIMUM_OPTIMIZATION)
                .setRadius(20).setIsClickable(true).setCellSize(50).setTextStyle(textStyle);

        final SimpleFastPointOverlay sfpo = new SimpleFastPointOverlay(pt, opt);

        // A tap shows a short toast with the label of the tapped point.
        sfpo.setOnClickListener((adapter, integer) -> Toast.makeText(map.getContext(),
                "-> " + ((LabelledGeoPoint) adapter.get(integer)).getLabel(),
                Toast.LENGTH_SHORT).show());
        map.getOverlays().add(sfpo);
    }

    /**
     * Rebuilds the other-cars layer from VarApplication.array_cars: takes the old markers off the
     * map, updates or creates one marker per car except the driver's own, drops markers for cars
     * no longer listed, then adds the whole list back and redraws. Any exception, such as an
     * unparsable coordinate, is logged and leaves the layer off the map until the next successful
     * call.
     */
    public void drawFreeCars() {

        if (!isMap) return;

        try {
            map.getOverlays().removeAll(carList);
            for (int k = 0; k < VarApplication.array_cars.size(); k++) {
                // The driver's own car is skipped by comparing the numeric car_id setting with
                // each car's numeric id; drawCurrentLocation draws it separately.
                if (VarApplication.ds_main_settings.getConf("car_id", 0)
                        != VarApplication.array_cars.get(k).get_data("id", 0)) {
                    // Status "2" always selects the yellow cap icon in getCarIcon, and the label
                    // is ch and poz joined by a dash, e.g. ch 12 and poz 3 give "12-3".
                    addMarkerCar(VarApplication.array_cars.get(k).get_data("id", "0"),
                            VarApplication.array_cars.get(k).get_data("la", "0.0"),
                            VarApplication.array_cars.get(k).get_data("lo", "0.0"),
                            VarApplication.array_cars.get(k).get_data("ch", "") + "-" + VarApplication.array_cars.get(k).get_data("poz", ""),
                            "2",
                            VarApplication.array_cars.get(k).get_data("ang", 0.0f));
                }
            }
            // Runs after the updates, so markers for cars missing from array_cars are dropped
            // before the list goes back on the map.
            clearUnusedCars();

            map.getOverlays().addAll(carList);
            map.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
            VarApplication.log("ERROR drawFreeCars()");
        }
    }

    /**
     * Chooses the base map layer: 0 uses the MAPNIK source, 1 and 2 build online sources from four
     * mirror URL templates each, and 3 loads the first usable SQLite archive from the my_osm
     * folder on external storage. Any other value changes nothing except the final redraw. A
     * night_mode setting of "1" inverts the tile colours for every kind of source.
     */
    public void setup_tiles(int map_provider) {

        switch (map_provider) {
            case 1: //Yandex
                map.setUseDataConnection(true);
                MyTileSource yandexSource = new MyTileSource("YandexMap", 0, 23, 256, ".png",
                        new String[]{
                                "https://vec04.maps.yandex.net/tiles?l=map&v=2.28.0&x=%s&y=%s&z=%s&lang=ru-RU",
                                "https://vec03.maps.yandex.net/tiles?l=map&v=2.28.0&x=%s&y=%s&z=%s&lang=ru-RU",
                                "https://vec02.maps.yandex.net/tiles?l=map&v=2.28.0&x=%s&y=%s&z=%s&lang=ru-RU",
                                "https://vec01.maps.yandex.net/tiles?l=map&v=2.28.0&x=%s&y=%s&z=%s&lang=ru-RU"
                        });
                tileProviderYandex = new MapTileProviderBasic(VarApplication.context);
                tileProviderYandex.setTileSource(yandexSource);
                // Hooking the map's tile-complete handler makes each finished download trigger a
                // redraw of the map.
                tileProviderYandex.setTileRequestCompleteHandler(map.getTileRequestCompleteHandler());
                tilesOverlayYandex = new YandexTilesOverlay(tileProviderYandex, VarApplication.context);
                if (VarApplication.ds_main_settings.getConf("night_mode", "0").equals("1")) {
                    tilesOverlayYandex.setColorFilter(TilesOverlay.INVERT_COLORS);
                } else {
                    tilesOverlayYandex.setColorFilter(null);
                }
                // Replacing the overlay manager's tiles overlay swaps the base layer while every
                // other overlay stays in place.
                map.getOverlayManager().setTilesOverlay(tilesOverlayYandex);
                break;
            case 2: //Google
                map.setUseDataConnection(true);
                MyTileSource googleSource = new MyTileSource("Google-Map", 0, 23, 256, ".png",
                        new String[]{
                                "https://mt0.google.com/vt/lyrs=m&hl=ru&x=%s&y=%s&z=%s&s=Galileo",
                                "https://mt1.google.com/vt/lyrs=m&hl=ru&x=%s&y=%s&z=%s&s=Galileo",
                                "https://mt2.google.com/vt/lyrs=m&hl=ru&x=%s&y=%s&z=%s&s=Galileo",
                                "https://mt3.google.com/vt/lyrs=m&hl=ru&x=%s&y=%s&z=%s&s=Galileo"
                        });
                tileProviderGoogle = new MapTileProviderBasic(VarApplication.context);
                tileProviderGoogle.setTileRequestCompleteHandler(map.getTileRequestCompleteHandler());
                tileProviderGoogle.setTileSource(googleSource);
                tilesOverlayGoogle = new TilesOverlay(tileProviderGoogle, VarApplication.context);
                if (VarApplication.ds_main_settings.getConf("night_mode", "0").equals("1")) {
                    tilesOverlayGoogle.setColorFilter(TilesOverlay.INVERT_COLORS);
                } else {
                    tilesOverlayGoogle.setColorFilter(null);
                }
                map.getOverlayManager().setTilesOverlay(tilesOverlayGoogle);
                break;
            case 3: //Offline
                // Offline mode turns off downloading, so only tiles held in the archive can
                // appear.
                map.setUseDataConnection(false);
                File nf = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/my_osm/");
                if (nf.exists()) {
                    File[] list = nf.listFiles();
                    if (list != null) {
                        for (int i = 0; i < list.length; i++) {
                            if (list[i].isDirectory()) {
                                continue;
                            }
                            // Names are lowercased first, so a file ending in .SQLITE also counts
                            // as a sqlite archive.
                            String name = list[i].getName().toLowerCase();
                            if (!name.contains(".")) {
                                continue; //skip files without an extension
                            }
                            String ext = name.substring(name.lastIndexOf(".") + 1);
                            if (ext.length() == 0) {
                                continue;
                            }
                            // A file is used only if osmdroid has an archive reader for its
                            // extension and that extension is sqlite; the first such file that
                            // opens ends the method, and an exception while opening one moves on
                            // to the next file.
                            if (ArchiveFileFactory.isFileExtensionRegistered(ext)) {
                                try {
                                    if (ext.equals("sqlite")) {

                                        VarApplication.log("Map Offline - list "+i);

                                        OfflineTileProvider tileProvider =
                                                new OfflineTileProvider(
                                                        new SimpleRegisterReceiver(VarApplication.context),
                                                        new File[]{list[i]});

                                        map.setTileProvider(tileProvider);
                                        String source = "";

                                        // The tile source name is the first source listed by the
                                        // first archive; with no archives, or an archive listing
                                        // no names, the default source is used.
                                        final IArchiveFile[] archives = tileProvider.getArchives();
                                        if (archives.length > 0) {

                                            VarApplication.log("Map Offline - archive "+archives.length);

                                            Set<String> tileSources = archives[0].getTileSources();
                                            if (!tileSources.isEmpty()) {

                                                source = tileSources.iterator().next();

                                                VarApplication.log("Map Offline - next source "+source);
                                                map.setTileSource(FileBasedTileSource.getSource(source));
                                            } else {
                                                map.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                                                VarApplication.log("Map Offline - next source default !");
                                            }
                                        } else {
                                            map.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                                            VarApplication.log("Map Offline - next source default *");
                                        }
                                        VarApplication.log("Map Offline Using " + list[i].getAbsolutePath() + " " + source);

                                        tilesOverlayOffline = new TilesOverlay(tileProvider, VarApplication.context);
                                        if (VarApplication.ds_main_settings.getConf("night_mode", "0").equals("1")) {
                                            tilesOverlayOffline.setColorFilter(TilesOverlay.INVERT_COLORS);
                                        } else {
                                            tilesOverlayOffline.setColorFilter(null);
                                        }
                                        map.getOverlayManager().setTilesOverlay(tilesOverlayOffline);
                                        // The early return keeps the no-usable-file log below from
                                        // running once an archive has been loaded.
                                        return;
                                    }
                                } catch (Exception e_off) {
                                    e_off.printStackTrace();
                                }
                            }
                        }
                    }

                    // Reached when the folder exists but no file in it could be used.
                    VarApplication.log("Map Offline " + nf.getAbsolutePath() + " did not have any files I can open! Try using MOBAC");
                } else {
                    VarApplication.log("Map Offline " + nf.getAbsolutePath() + " dir not found!");
                }
                break;
            case 0: //OSM
                map.setUseDataConnection(true);
                tileProviderMapnik = new MapTileProviderBasic(VarApplication.context);
                tileProviderMapnik.setTileSource(TileSourceFactory.MAPNIK);
                tileProviderMapnik.setTileRequestCompleteHandler(map.getTileRequestCompleteHandler());
                tilesOverlayMapnik = new TilesOverlay(tileProviderMapnik, VarApplication.context);
                if (VarApplication.ds_main_settings.getConf("night_mode", "0").equals("1")) {
                    tilesOverlayMapnik.setColorFilter(TilesOverlay.INVERT_COLORS);
                } else {
                    tilesOverlayMapnik.setColorFilter(null);
                }
                map.getOverlayManager().setTilesOverlay(tilesOverlayMapnik);
                break;
        }
        map.postInvalidate();
    }

    /**
     * Draws one order: clears other cars and old stop pins, places a pin per stop, draws up to two
     * routes and then zooms to fit. Stops are la/lo through la5/lo5; a stop counts only when its
     * latitude parses above zero, and a stop gets the FIN pin when the next one is not set.
     * Example: la, la2 and la3 set with la4 and la5 zero gives pins A, B and FIN. A null order
     * only clears cars and pins.
     */
    public void addMapOrder(ObjectModel mo) {

        if (!isMap) return;

        // The current GPS fix, if any, joins the fit box and is required for the before-route.
        GeoPoint myPosition = null;
        ArrayList<GeoPoint> geoPolis = new ArrayList<>();
        try {
            if (NotificationService.gpsLastLocation != null) {
                myPosition = new GeoPoint(NotificationService.gpsLastLocation.getLatitude(), NotificationService.gpsLastLocation.getLongitude());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Other cars are removed so only the order is shown; the next drawFreeCars call brings
        // them back.
        ClearCars();
        clearMapOrders();

        if (mo != null) {

            // Only this first latitude has commas turned into dots; la2 to la5 are parsed as they
            // are, so they must use dot decimals, and a value that does not parse throws out of
            // this method.
            if (Double.parseDouble(mo.get_data("la").replace(",", ".")) > 0.0) {
                //A Marker
                GeoPoint a = addMarkerClient(mo.get_data("la"), mo.get_data("lo"), "A", 1);
                // addMarkerClient returns null when the longitude is not above zero or isMap is
                // false, so such a stop gets no pin and no part in the box.
                if (a != null) geoPolis.add(a);
            }

            if (Double.parseDouble(mo.get_data("la2")) > 0.0) {

                GeoPoint a;
                if (Double.parseDouble(mo.get_data("la3")) > 0.0) {
                    //B Marker
                    a = addMarkerClient(mo.get_data("la2"), mo.get_data("lo2"), "B", 2);
                } else {
                    //FIN Marker
                    a = addMarkerClient(mo.get_data("la2"), mo.get_data("lo2"), "FIN", 5);
                }
                if (a != null) geoPolis.add(a);

            }

            if (Double.parseDouble(mo.get_data("la3")) > 0.0) {

                GeoPoint a;
                if (Double.parseDouble(mo.get_data("la4")) > 0.0) {
                    //C Marker
                    a = addMarkerClient(mo.get_data("la3"), mo.get_data("lo3"), "C", 3);
                } else {
                    //FIN Marker
                    a = addMarkerClient(mo.get_data("la3"), mo.get_data("lo3"), "FIN", 5);
                }
                if (a != null) geoPolis.add(a);

            }

            if (Double.parseDouble(mo.get_data("la4")) > 0.0) {

                GeoPoint a;
                if (Double.parseDouble(mo.get_data("la5")) > 0.0) {
                    //D Marker
                    a = addMarkerClient(mo.get_data("la4"), mo.get_data("lo4"), "D", 4);
                } else {
                    //FIN Marker
                    a = addMarkerClient(mo.get_data("la4"), mo.get_data("lo4"), "FIN", 5);
                }
                if (a != null) geoPolis.add(a);

            }

            if (Double.parseDouble(mo.get_data("la5")) > 0.0) {
                //FIN Marker
                GeoPoint a = addMarkerClient(mo.get_data("la5"), mo.get_data("lo5"), "FIN", 5);
                if (a != null) geoPolis.add(a);
            }

            // The fit box covers every placed pin plus the driver's position, so pickup,
            // destination and car all end up in view.
            if (geoPolis.size() > 0) {
                if (myPosition != null) geoPolis.add(myPosition);
                boundingBox = BoundingBox.fromGeoPoints(geoPolis);
            }

            // The before-route needs a known position, a status_id below 5 and a before_geometry
            // that is neither empty nor the text "null".
            if (myPosition != null && mo.get_data("status_id", 0) < 5 ) {
                if (!mo.get_data("before_geometry").isEmpty() && !mo.get_data("before_geometry").equals("null")) {
                    try {
                        // clearRoute removes both earlier routes, so a new order never keeps the
                        // previous order's lines.
                        clearRoute();
                        Polyline mapRoad = new Polyline();
                        mapRoad.getPaint().setStrokeJoin(Paint.Join.ROUND);
                        mapRoad.getPaint().setStrokeCap(Paint.Cap.ROUND);
                        mapRoad.getPaint().setStrokeWidth(20.0f);
                        mapRoad.getPaint().setColor(VarApplication.context.getResources().getColor(R.color.d_blue));
                        // A precision of 10 makes the bonuspack decoder read the five-decimal
                        // encoded polyline format.
                        ArrayList<GeoPoint> arGeoPolis = PolylineEncoder.decode(mo.get_data("before_geometry"), 10, false);//important 10
                        mapRoad.setPoints(arGeoPolis);
                        this.before_road_overlay = mapRoad;
                        map.getOverlays().add(this.before_road_overlay);
                        // boundRoad replaces the marker box with this route's box and schedules
                        // its own zoom.
                        boundRoad(arGeoPolis);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The main route is skipped only for status_id 4; it is 12 px wide and added after, so
            // it paints above the 20 px before-route.
            if (mo.get_data("status_id", 0) != 4 ) {
                if (!mo.get_data("route_geometry").isEmpty() && !mo.get_data("route_geometry").equals("null")) {
                    try {
                        // Only the earlier main route is taken off; the before-route added just
                        // above stays beside this one.
                        map.getOverlays().remove(road_overlay);
                        Polyline mapRoad = new Polyline();
                        mapRoad.getPaint().setStrokeJoin(Paint.Join.ROUND);
                        mapRoad.getPaint().setStrokeCap(Paint.Cap.ROUND);
                        mapRoad.getPaint().setStrokeWidth(12.0f);
                        mapRoad.getPaint().setColor(VarApplication.context.getResources().getColor(R.color.button_normal_color_start));
                        ArrayList<GeoPoint> arGeoPolis = PolylineEncoder.decode(mo.get_data("route_geometry"), 10, false);//important 10
                        mapRoad.setPoints(arGeoPolis);
                        this.road_overlay = mapRoad;
                        map.getOverlays().add(this.road_overlay);
                        // This call sets the shared box after the before-route's call did, so when
                        // both routes exist both 100 ms runnables see the main route's box; the
                        // first zooms to it and the second finds null.
                        boundRoad(arGeoPolis);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (boundingBox != null) {
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one; the fit happens one second later, with a 100 px border, and only
                // if no boundRoad runnable has used and cleared the box first.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (boundingBox != null) {
                            try {
                                map.zoomToBoundingBox(boundingBox, true, 100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Clearing the shared box keeps a later runnable from zooming a second
                            // time.
                            boundingBox = null;
                        }
                    }
                }, 1000);
            }
            map.invalidate();
        }
    }

    /**
     * Sets the shared box to the given route's bounds and, 100 ms later, fits the map to it with
     * an animation, a maximum zoom of 18 and a 1000 ms duration.
     */
    public void boundRoad(ArrayList<GeoPoint> arGeoPolis) {
        try {
            boundingBox = BoundingBox.fromGeoPoints(arGeoPolis);
            if (boundingBox != null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            if (boundingBox != null) {
                                // boundRoad and addMapOrder share the boundingBox field. This
                                // runnable fires after 100 ms and nulls the field, so the 1000 ms
                                // runnable posted by addMapOrder then finds null and does nothing.
                                // When a route is drawn, the route's box wins over the marker box.
                                // A border of half the map or more leaves no room to fit, and the zoom never settles.
                                int side = Math.min(map.getWidth(), map.getHeight());
                                map.zoomToBoundingBox(boundingBox, true, side > 800 ? 400 : side / 4, 18, 1000L);
                                boundingBox = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Glides a marker from its current spot to toPosition over 2000 ms in steps about 15 ms apart,
     * posting to a Handler on the calling thread. The start point goes through the projection to
     * pixels and back, so it is rounded to the screen's pixel grid. With linear timing the
     * position is a weighted mean of start and target, e.g. at 500 ms t is 0.25 and the marker
     * sits a quarter of the way along.
     */
    public void animateMarker(final Marker marker, final GeoPoint toPosition, final float angel) {
        try {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            Projection proj = map.getProjection();
            Point startPoint = proj.toPixels(marker.getPosition(), null);
            final IGeoPoint startGeoPoint = proj.fromPixels(startPoint.x, startPoint.y);
            final long duration = 2000;
            final Interpolator interpolator = new LinearInterpolator();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    double lng = t * toPosition.getLongitude() + (1 - t) * startGeoPoint.getLongitude();
                    double lat = t * toPosition.getLatitude() + (1 - t) * startGeoPoint.getLatitude();
                    marker.setPosition(new GeoPoint(lat, lng));
                    // Rescheduling stops once t reaches 1, so each call ends after about 2000 ms.
                    if (t < 1.0) {
                        handler.postDelayed(this, 15);
                    }
                    map.postInvalidate();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            VarApplication.log("ERROR animateMarker");
        }
    }

    /**
     * Works in two passes: first it collects the ids of markers whose car is absent from
     * array_cars, then it removes markers with those ids, so no marker is removed while the first
     * scan is still walking carList. Example: markers 7 and 9 with array_cars holding only car 9
     * removes marker 7.
     */
    private void clearUnusedCars() {
        ArrayList<String> id_unusedCars = new ArrayList<>();
        if (carList != null && VarApplication.array_cars != null) {
            for (int i = 0; i < carList.size(); i++) {
                boolean view_car = false;
                for (int k = 0; k < VarApplication.array_cars.size(); k++) {
                    if (carList.get(i).getId().equals(VarApplication.array_cars.get(k).get_data("id", "0"))) {
                        view_car = true;
                    }
                }
                if (!view_car) {
                    id_unusedCars.add(carList.get(i).getId());
                }
            }
        }
        if (carList != null) {
            for (int i = 0; i < id_unusedCars.size(); i++) {
                for (int k = 0; k < carList.size(); k++) {
                    if (carList.get(k).getId().equals(id_unusedCars.get(i))) {
                        carList.remove(k);
                    }
                }
            }
        }
    }

    /**
     * Takes all other-car markers off the map and forgets them, so the next drawFreeCars call
     * creates fresh markers placed directly at their positions with no animation.
     */
    public void ClearCars() {
        List<Overlay> mapOverlays = map.getOverlays();
        mapOverlays.removeAll(carList);
        carList.clear();
        map.invalidate();
    }

    /**
     * The references stay in the fields, so the same route objects can be removed again later.
     */
    public void clearRoute() {
        try {
            map.getOverlays().remove(road_overlay);
            map.getOverlays().remove(before_road_overlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the data list changes; the points disappear on the map's next redraw.
     */
    public void ClearMarkers() {
        markerList.clear();
    }

    /**
     * Does not invalidate; callers such as addMapOrder redraw afterwards.
     */
    public void clearMapOrders() {
        try {
            ordersList.clear();
            if (mOrdersOverlay != null) mOrdersOverlay.removeAllItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the drawn parkings from the map before emptying the list, so drawMapParkings starts
     * from an empty one.
     */
    public void clearMapParkings() {
        try {
            if (parkingList != null) {
                VarApplication.log("clearMapParkings");
                map.getOverlays().removeAll(parkingList);
                parkingList.clear();
                map.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearMapZones() {
        try {
            if (zoneList != null) {
                VarApplication.log("clearMapZones");
                map.getOverlays().removeAll(zoneList);
                zoneList.clear();
                map.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only removes the overlay; the object is kept for drawLocationPoints to reuse.
     */
    public void clearLocationPoints() {
        try {
            if (location_points_overlay != null) map.getOverlays().remove(location_points_overlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearLocationTrack() {
        try {
            if (location_track_overlay != null) map.getOverlays().remove(location_track_overlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates or creates the marker for one other car. With the brigadir setting 1 and
     * switch_poz_on_map on, the marker is a text label of po in black on yellow, anchored at its
     * top centre so it hangs below the point; otherwise it is the status icon from getCarIcon,
     * centred. Existing markers glide to the new position; new ones are placed directly and only
     * join carList, since drawFreeCars puts the list on the map.
     */
    public void addMarkerCar(String car_id, String la, String lo, String po, String st, float angel) {
        if (!isMap) return;
        boolean create = false;

        // The loop does not stop at a match, so every marker with this id is updated.
        for (int i = 0; i < carList.size(); i++) {
            if (carList.get(i).getId().equals(car_id)) {
                if (VarApplication.ds_main_settings.getConf("brigadir", 0) == 1
                        && VarApplication.ds_main_settings.getConf("switch_poz_on_map", false)) {
                    carList.get(i).setTextLabelFontSize(30);
                    carList.get(i).setTextLabelBackgroundColor(0xFFFFFF00);
                    carList.get(i).setTextLabelForegroundColor(0xFF000000);
                    carList.get(i).setTextIcon(" " + po + " ");
                    carList.get(i).setAnchor(0.5f, 0.0f);
                } else {
                    carList.get(i).setAnchor(0.5f, 0.5f);
                    // st must be an integer string such as "2", and la and lo need dot decimals;
                    // parse failures throw to the caller.
                    carList.get(i).setIcon(getCarIcon(Integer.parseInt(st), angel));
                }

                animateMarker(carList.get(i), new GeoPoint(Double.parseDouble(la), Double.parseDouble(lo)), angel);
                create = true;
            }
        }
        if (!create) {
            Marker startMarker = new Marker(map);
            startMarker.setId(car_id);
            startMarker.setInfoWindow(null);
            if (VarApplication.ds_main_settings.getConf("brigadir", 0) == 1
                    && VarApplication.ds_main_settings.getConf("switch_poz_on_map", false)) {
                startMarker.setTextLabelFontSize(30);
                startMarker.setTextLabelBackgroundColor(0xFFFFFF00);
                startMarker.setTextLabelForegroundColor(0xFF000000);
                startMarker.setTextIcon(" " + po + " ");
                startMarker.setAnchor(0.5f, 0.0f);
            } else {
                startMarker.setIcon(getCarIcon(Integer.parseInt(st), angel));
                startMarker.setAnchor(0.5f, 0.5f);
            }
            startMarker.setPosition(new GeoPoint(Double.parseDouble(la), Double.parseDouble(lo)));
            carList.add(startMarker);
        }
    }

    /**
     * Status 1 gives the green car, 2 the yellow cap pin, 3 the blue cap pin and any other value
     * the red car pin; the bitmap is decoded again on every call and then rotated.
     */
    private Drawable getCarIcon(int st_int, float angel) {
        Bitmap carBitmap;
        switch (st_int) {
            case 1:
                carBitmap = BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.car_green);
                break;
            case 2:
                carBitmap = BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.yellow_cap_pin);
                break;
            case 3:
                carBitmap = BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.blue_cap_pin);
                break;
            case 4:
                carBitmap = BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.red_car_pin);
                break;
            case 5:
                carBitmap = BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.red_car_pin);
                break;
            default:
                carBitmap = BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.red_car_pin);
                break;
        }
        carBitmap = RotateMyBitmap(carBitmap, angel);
        return new BitmapDrawable(VarApplication.context.getResources(), carBitmap);
    }

    /**
     * The angle is map orientation plus GPS bearing minus 90 plus angel, taken modulo 360 with
     * Java's sign-keeping %. Example: orientation -90, bearing 90 and angel 45 give (-90 + 90 - 90
     * + 45) % 360 = -45, a 45 degree counter-clockwise turn. The bearing added is the driver's
     * own, even for other cars' icons, and filtering smooths the rotated edges.
     */
    private Bitmap RotateMyBitmap(Bitmap src, float angel) {
        Matrix mat = new Matrix();
        mat.postRotate((map.getMapOrientation() + NotificationService.gpsBearing + -90 + angel) % 360);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, true);
    }

    /**
     * Adds a labelled point to the fast-point layer; commas in the coordinates become dots, and
     * nothing is redrawn here.
     */
    public void addMarkerStar(String la, String lo, String title) {

        if (!isMap) return;

        markerList.add(new LabelledGeoPoint(Double.parseDouble(la.replace(",", ".")),
                Double.parseDouble(lo.replace(",", ".")), title));
    }

    /**
     * Puts a lifebelt item into mCarsOverlay at the parsed position, with the raw "la, lo" text as
     * snippet; coordinates that do not parse throw to the caller, and before setup_map the item is
     * dropped.
     */
    public void addMarkerSOS(String la, String lo, String title) {
        if (!isMap) return;
        VarApplication.log("HolderMap :: Add SOS Marker " + title + " " + la + ", " + lo);

        OverlayItem overlayItem = new OverlayItem(title, la + ", " + lo, new GeoPoint(Double.parseDouble(la.replace(",", ".")),
                Double.parseDouble(lo.replace(",", "."))));

        Drawable newMarker;
        newMarker = new BitmapDrawable(VarApplication.context.getResources(), BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.lifebelt));
        overlayItem.setMarker(newMarker);

        if (mCarsOverlay != null) mCarsOverlay.addItem(overlayItem);
    }

    /**
     * Places one order pin when both coordinates parse above zero and returns its point;
     * otherwise, or on any exception, it returns null and adds nothing. Example: "55,75" and
     * "37,61" become 55.75 and 37.61, while a latitude of -33.9 is rejected.
     */
    public GeoPoint addMarkerClient(String la, String lo, String title, int pin) {
        // pin: 1 - pinpin, 2 - pin2, 3 - pin3, 4 - pin4, 5 - pin_fin, other - pin

        if (!isMap) return null;

        GeoPoint stopPoint = null;
        try {
            double la_parse = Double.parseDouble(la.replace(",", "."));
            double lo_parse = Double.parseDouble(lo.replace(",", "."));
            if (la_parse > 0 && lo_parse > 0) {

                stopPoint = new GeoPoint(la_parse, lo_parse);
                VarApplication.log("HolderMap :: addMarker la=" + la_parse + " lo=" + lo_parse + " title=" + title);
                // The snippet keeps the coordinate strings as given, before the comma change.
                OverlayItem overlayItem = new OverlayItem(title, la + ", " + lo, stopPoint);

                Drawable newMarker;
                Bitmap pinBitmap = null;

                if (pin == 1) {
                    pinBitmap = BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.pinpin);
                } else if (pin == 2) {
                    pinBitmap = BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.pin2);
                } else if (pin == 3) {
                    pinBitmap = BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.pin3);
                } else if (pin == 4) {
                    pinBitmap = BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.pin4);
                } else if (pin == 5) {
                    pinBitmap = BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.pin_fin);
                } else {
                    pinBitmap = BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.pin);
                }

                newMarker = new BitmapDrawable(VarApplication.context.getResources(), pinBitmap);
                overlayItem.setMarker(newMarker);
                ordersList.add(overlayItem);
                if (mOrdersOverlay != null) mOrdersOverlay.addItem(overlayItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stopPoint;
    }

    /**
     * Works like addMarkerSOS but with the dtp icon; coordinates that do not parse throw to the
     * caller.
     */
    public void addMarkerDTP(String la, String lo, String title) {
        if (!isMap) return;
        VarApplication.log("HolderMap :: Add DTP Marker " + title + " " + la + ", " + lo);

        OverlayItem overlayItem = new OverlayItem(title, la + ", " + lo, new GeoPoint(Double.parseDouble(la.replace(",", ".")),
                Double.parseDouble(lo.replace(",", "."))));

        Drawable newMarker;

        newMarker = new BitmapDrawable(VarApplication.context.getResources(), BitmapFactory.decodeResource(VarApplication.context.getResources(), R.drawable.dtp));
        overlayItem.setMarker(newMarker);

        if (mCarsOverlay != null) mCarsOverlay.addItem(overlayItem);
    }

    /**
     * Forwards the resume call to the MapView; onPause and onDestroyView do the same for pausing
     * and detaching.
     */
    public void onResume() {
        try {
            if (map != null) map.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawReverse() {
        geo_view.removeAllViews();
    }

    /**
     * Each call updates the camera from NotificationService: the driver counts as moving when
     * gpsSpeed exceeds the tariff's minimum speed, or 5 without a tariff. Moving with NAVI already
     * 1 follows the car with a speed-based zoom; moving with NAVI 0 switches into navigation mode;
     * stopping with NAVI 1 switches back to the idle view. Stopped with NAVI 0, the call only
     * counts down the timeout.
     */
    public void drawPosition() {

        // The timeout lives on ActivityMain.holderMap, and each call lowers it by one until it
        // reaches zero.
        if (ActivityMain.holderMap.drawPositionTimeout > 0) {
            ActivityMain.holderMap.drawPositionTimeout--;
        }

        int minMotionSpeed = 5;

        if (VarApplication.current_tariff_cost != null) {
            minMotionSpeed = VarApplication.current_tariff_cost.getMin_speed();
        }

        if (NotificationService.gpsSpeed > minMotionSpeed) {

            if (VarApplication.NAVI == 1) {

                if (ActivityMain.holderMap.drawPositionTimeout == 0) {

                    if (!map_scroll) {

                        // Zoom by speed: below 8 gives 14, 8 to 30 gives 17, above 30 gives 16,
                        // above 60 gives 15 and above 100 gives 14; e.g. 45 gives zoom 16.
                        if (NotificationService.gpsSpeed < 8) {
                            mapController.animateTo(NotificationService.currentLocation, 14.0, 1000L);
                        } else if (NotificationService.gpsSpeed > 100) {
                            mapController.animateTo(NotificationService.currentLocation, 14.0, 1000L);
                        } else if (NotificationService.gpsSpeed > 60) {
                            mapController.animateTo(NotificationService.currentLocation, 15.0, 1000L);
                        } else if (NotificationService.gpsSpeed > 30) {
                            mapController.animateTo(NotificationService.currentLocation, 16.0, 1000L);
                        } else if (NotificationService.gpsSpeed > 7) {
                            mapController.animateTo(NotificationService.currentLocation, 17.0, 1000L);
                        } else {
                            mapController.animateTo(NotificationService.currentLocation, 14.0, 1000L);
                        }

                        // Turning the map by minus the bearing puts the direction of travel at the
                        // top; false skips a forced redraw because the animation started above
                        // repaints the map.
                        map.setMapOrientation(-NotificationService.gpsBearing, false);

                        drawLocationPoints();
                        drawCurrentLocation();

                    } else {
                            drawLocationPoints();
                            drawCurrentLocation();
                    }
                }

            } else {

                // Entering navigation: the button shows the queue icon when orders_queue has
                // entries, the speed text appears only with an empty queue, and "navi" is saved as
                // "1".
                VarApplication.NAVI = 1;
                if (VarApplication.orders_queue.isEmpty()) {
                    btn_navi.setImageResource(R.drawable.driver_navi_run);
                    showSpeed();
                } else {
                    btn_navi.setImageResource(R.drawable.driver_navi_queue);
                }
                VarApplication.ds_main_settings.saveStr("navi", "1");

                if (!map_scroll) {
                    // The switch into navigation uses a slower 2200 ms move to zoom 13.
                    mapController.animateTo(NotificationService.currentLocation, 13.0, 2200L);
                    map.setMapOrientation(-NotificationService.gpsBearing);
                    drawLocationPoints();
                    drawCurrentLocation();
                } else {
                        drawLocationPoints();
                        drawCurrentLocation();
                }
            }

            // The speed text is set on every moving call, even while it is hidden.
            text_speed.setText(NotificationService.gpsSpeed + "");

        } else {

            if (VarApplication.NAVI == 1) {

                // Leaving navigation: the idle or queue icon is set, the speed text is hidden
                // either way, and "navi" is saved as "0".
                VarApplication.NAVI = 0;

                if (VarApplication.orders_queue.isEmpty()) {
                    btn_navi.setImageResource(R.drawable.driver_navi);
                    hideSpeed();
                } else {
                    btn_navi.setImageResource(R.drawable.driver_navi_queue);
                    hideSpeed();
                }

                VarApplication.ds_main_settings.saveStr("navi", "0");

                if (!map_scroll) {

                    // In the idle view the recent-points line is replaced by the stored track and
                    // the camera zooms out to 12 over 2500 ms.
                    drawCurrentLocation();

                    clearLocationPoints();
                    drawLocationTrack();
                    mapController.animateTo(NotificationService.currentLocation, 12.0, 2500L);

                    map.setMapOrientation(-NotificationService.gpsBearing);

                } else {
                    drawLocationPoints();
                    drawCurrentLocation();
                }
            }
        }
    }

    /**
     * Draws each parking area as a closed outline when isMap is true and show_map_parkings is on.
     * Each area string is JSON whose first element is a list of [latitude, longitude] pairs, e.g.
     * [[[55.1,37.2],[55.2,37.3],[55.1,37.4]]] gives three points plus the first again, four in
     * all. A parking whose JSON fails is skipped alone; an empty point list also fails, when its
     * first point is read.
     */
    public void drawMapParkings() {
        if (!isMap) return;

        if (!VarApplication.ds_main_settings.getConf("show_map_parkings", false)) return;

        try {

            clearMapParkings();
            VarApplication.log("drawMapParkings");
            if (VarApplication.all_parks != null) {
                if (VarApplication.all_parks.size() > 0) {
                    for (int k = 0; k < VarApplication.all_parks.size(); k++) {
                        try {
                            List<GeoPoint> geoPoints = new ArrayList<>();
                            Polyline mapRoad = new Polyline();
                            JSONArray pererva = new JSONArray(VarApplication.all_parks.get(k).getArea());
                            JSONArray pererva2 = new JSONArray(pererva.get(0).toString());

                            for (int i = 0; i < pererva2.length(); i++) {
                                JSONArray itemArray = new JSONArray(pererva2.get(i).toString());
                                geoPoints.add(new GeoPoint(itemArray.getDouble(0), itemArray.getDouble(1)));
                            }

                            JSONArray itemArray = new JSONArray(pererva2.get(0).toString());
                            geoPoints.add(new GeoPoint(itemArray.getDouble(0), itemArray.getDouble(1)));//close the outline with the first point

                            mapRoad.getPaint().setStrokeJoin(Paint.Join.ROUND);
                            mapRoad.getPaint().setStrokeCap(Paint.Cap.ROUND);

                            try {
                                // Colours are stored without the leading '#', e.g. "00AA00";
                                // anything Color.parseColor rejects falls back to #FF3344.
                                mapRoad.getPaint().setColor(Color.parseColor("#" + VarApplication.all_parks.get(k).getColor()));
                            } catch (Exception e) {
                                e.printStackTrace();
                                mapRoad.getPaint().setColor(Color.parseColor("#FF3344"));
                            }

                            // The parking matching gps_park_id is drawn 6 px wide, every other one
                            // 2 px.
                            if (VarApplication.all_parks.get(k).getPark_id() == VarApplication.gps_park_id) {
                                mapRoad.getPaint().setStrokeWidth(6.0f);
                            } else {
                                mapRoad.getPaint().setStrokeWidth(2.0f);
                            }

                            mapRoad.setPoints(geoPoints);

                            parkingList.add(mapRoad);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // All outlines go on the map in one call after the loop.
                    map.getOverlays().addAll(parkingList);
                }
            }
            map.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing and colour rules as drawMapParkings, gated by show_map_zones; the zone whose id
     * equals current_zone's is 10 px wide and every other one 5 px, and all are 5 px when there is
     * no current zone.
     */
    public void drawMapZones() {
        if (!isMap) return;

        if (!VarApplication.ds_main_settings.getConf("show_map_zones", false)) return;

        try {
            clearMapZones();
            VarApplication.log("drawMapZones");
            if (VarApplication.all_zones != null) {

                if (VarApplication.all_zones.size() > 0) {
                    for (int k = 0; k < VarApplication.all_zones.size(); k++) {
                        try {
                            List<GeoPoint> geoPoints = new ArrayList<>();
                            Polyline mapRoad = new Polyline();
                            JSONArray pererva = new JSONArray(VarApplication.all_zones.get(k).getArea());
                            JSONArray pererva2 = new JSONArray(pererva.get(0).toString());

                            for (int i = 0; i < pererva2.length(); i++) {
                                JSONArray itemArray = new JSONArray(pererva2.get(i).toString());
                                geoPoints.add(new GeoPoint(itemArray.getDouble(0), itemArray.getDouble(1)));
                            }

                            // The first point is appended again so the Polyline closes its ring; a
                            // Polyline draws only the outline, with no fill.
                            JSONArray itemArray = new JSONArray(pererva2.get(0).toString());
                            geoPoints.add(new GeoPoint(itemArray.getDouble(0), itemArray.getDouble(1)));//close the outline with the first point

                            mapRoad.getPaint().setStrokeJoin(Paint.Join.ROUND);
                            mapRoad.getPaint().setStrokeCap(Paint.Cap.ROUND);

                            try {
                                mapRoad.getPaint().setColor(Color.parseColor("#" + VarApplication.all_zones.get(k).getColor()));
                            } catch (Exception e) {
                                e.printStackTrace();
                                mapRoad.getPaint().setColor(Color.parseColor("#FF3344"));
                            }

                            if (VarApplication.current_zone != null) {
                                if (VarApplication.all_zones.get(k).getId() == (VarApplication.current_zone.getId())) {
                                    mapRoad.getPaint().setStrokeWidth(10.0f);
                                } else {
                                    mapRoad.getPaint().setStrokeWidth(5.0f);
                                }
                            } else {
                                mapRoad.getPaint().setStrokeWidth(5.0f);
                            }
                            mapRoad.setPoints(geoPoints);
                            zoneList.add(mapRoad);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    map.getOverlays().addAll(zoneList);
                }
            }
            map.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Draws VarApplication.location_points as a 10 px orange line when switch_gps_last_points is
     * on.
     */
    private void drawLocationPoints() {

        if (!isMap) return;

        if (!VarApplication.ds_main_settings.getConf("switch_gps_last_points", false)) return;

        try {

            // Taking the existing overlay off before adding it back keeps the map from holding it
            // twice.
            if (location_points_overlay != null) {
                clearLocationPoints();
            } else {
                location_points_overlay = new Polyline();
            }

            location_points_overlay.getPaint().setStrokeJoin(Paint.Join.ROUND);
            location_points_overlay.getPaint().setStrokeCap(Paint.Cap.ROUND);
            location_points_overlay.getPaint().setStrokeWidth(10.0f);
            location_points_overlay.getPaint().setColor(VarApplication.context.getResources().getColor(R.color.orange));
            location_points_overlay.setPoints(VarApplication.location_points);
            map.getOverlays().add(location_points_overlay);
            map.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the points of current_track from ds_tracker into VarApplication.location_track and
     * draws them as a 10 px pink2 line when switch_gps_last_track is on; a missing current track
     * throws inside the try, so no new line is drawn.
     */
    private void drawLocationTrack() {

        if (!isMap) return;

        if (!VarApplication.ds_main_settings.getConf("switch_gps_last_track", false)) return;

        try {

            if (location_track_overlay != null) {
                clearLocationTrack();
            } else {
                location_track_overlay = new Polyline();
            }

            location_track_overlay.getPaint().setStrokeJoin(Paint.Join.ROUND);
            location_track_overlay.getPaint().setStrokeCap(Paint.Cap.ROUND);
            location_track_overlay.getPaint().setStrokeWidth(10.0f);
            location_track_overlay.getPaint().setColor(VarApplication.context.getResources().getColor(R.color.pink2));

            VarApplication.location_track = VarApplication.ds_tracker.getPoints(VarApplication.current_track.getId());

            location_track_overlay.setPoints(VarApplication.location_track);
            map.getOverlays().add(location_track_overlay);
            map.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        try {
            if (map != null) map.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onDetach is what finally releases the map, since setup_map turned destroy mode off.
     */
    public void onDestroyView() {
        try {
            if (map != null) map.onDetach();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears pins and routes, then redraws the order through addMapOrder, which also handles a
     * null order by clearing cars and pins.
     */
    public void update_order(ObjectModel order) {
        hide_order();
        if (order != null) {
            try {
                if (order.get_data("la", 0.0) > 0.0) {
                    addMarkerClient(order.get_data("la"), order.get_data("lo"), order.get_data("adres"), 0);
                }
                if (order.get_data("la2", 0.0) > 0.0) {
                    addMarkerClient(order.get_data("la2"), order.get_data("lo2"), order.get_data("adres2"), 1);
                }
                if (order.get_data("la3", 0.0) > 0.0) {
                    addMarkerClient(order.get_data("la3"), order.get_data("lo3"), order.get_data("adres3"), 2);
                }
                if (order.get_data("la4", 0.0) > 0.0) {
                    addMarkerClient(order.get_data("la4"), order.get_data("lo4"), order.get_data("adres4"), 3);
                }
                if (order.get_data("la5", 0.0) > 0.0) {
                    addMarkerClient(order.get_data("la5"), order.get_data("lo5"), order.get_data("adres5"), 4);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        addMapOrder(order);
    }

    /**
     * Removes order pins and both routes without a redraw.
     */
    public void hide_order() {
        clearMapOrders();
        clearRoute();
    }

    /**
     * Draws the driver's own marker at NotificationService.gpsLastLocation, which must be non-null
     * since it is read without a check. An existing marker gets the green icon, turned only by map
     * orientation, bearing and the -90 offset, and glides to the fix; a new one is placed
     * directly, as a "ch-poz" label in brigadir label mode or the green icon otherwise. Taking the
     * list off and adding it back puts the marker above overlays added since.
     */
    public void drawCurrentLocation() {
        map.getOverlays().removeAll(carMarker);
        boolean create = false;
        for (int i = 0; i < carMarker.size(); i++) {
            // The car_id setting is read as a string here, with "0" when it is unset.
            if (carMarker.get(i).getId().equals(VarApplication.ds_main_settings.getConf("car_id", "0"))) {
                carMarker.get(i).setAnchor(0.5f, 0.5f);
                carMarker.get(i).setIcon(getCarIcon(1, 0));
                animateMarker(carMarker.get(i), new GeoPoint(NotificationService.gpsLastLocation.getLatitude(), NotificationService.gpsLastLocation.getLongitude()), 0);
                create = true;
            }
        }

        if (!create) {
            Marker startMarker = new Marker(map);
            startMarker.setId(VarApplication.ds_main_settings.getConf("car_id", "0"));//CURRENT LOCATION
            startMarker.setInfoWindow(null);
            if (VarApplication.ds_main_settings.getConf("brigadir", 0) == 1
                    && VarApplication.ds_main_settings.getConf("switch_poz_on_map", false)) {
                startMarker.setTextLabelFontSize(30);
                startMarker.setTextLabelBackgroundColor(0xFFFFFF00);
                startMarker.setTextLabelForegroundColor(0xFF000000);
                startMarker.setTextIcon(" " + VarApplication.ds_main_settings.getConf("ch", "") + "-" + VarApplication.ds_main_settings.getConf("poz", ""));
                startMarker.setAnchor(0.5f, 0.0f);
            } else {
                startMarker.setIcon(getCarIcon(1, 0));
                startMarker.setAnchor(0.5f, 0.5f);
            }
            startMarker.setPosition(new GeoPoint(NotificationService.gpsLastLocation.getLatitude(), NotificationService.gpsLastLocation.getLongitude()));
            carMarker.add(startMarker);
        }

        map.getOverlays().addAll(carMarker);
        map.invalidate();
    }
}
