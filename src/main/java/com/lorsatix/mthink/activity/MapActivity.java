/*
 * Lets the user pick a place on a map and return it to the caller, or just shows a given
 * coordinate. onCreate reads the launch extras: a result launch checks location permissions, then
 * fetches the last known location, centers the map there and reverse-geocodes the camera target on
 * a background task each time the camera settles. Typing two or more characters in the search box
 * requests autocomplete predictions for the list; picking one fetches its details through
 * PlaceDetailCallback, which moves the camera. Tapping the place box adds a marker, snapshots the
 * map, saves the image and sets an OK result carrying a FeedAttachPlace before finishing. A direct
 * launch instead hides the search and place boxes and shows a titled marker at the passed
 * coordinate.
 */
package com.lorsatix.mthink.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.http.ServerApis;
import app.http.UploadCallback;
import app.profile.BackgroundTask;
import app.profile.BackgroundTask.TaskExecutor;
import app.response.ErrorResponse;
import app.response.PlaceSearchResponse;
import app.response.ResponseBase;
import app.settings2.SettingsStore;
import app.util.DisplayUtils;
import app.util.InputUtils;

import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.UiListView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import compat.PermissionHelper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import debug.Logger;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapActivity extends TTTalkActivity {

    /**
     * Result extra key for the chosen place in the returned intent; it is public so callers can
     * read it back.
     */
    public static String EXTRA_PLACE = "com.lorsatix.mthink.map_place";

    /**
     * Launch extra that selects pick mode (LAUNCHER_RESULT) or view mode (LAUNCHER_DIRECT); the
     * coordinate and address extras below are used only in view mode.
     */
    private static String EXTRA_LAUNCHER = "com.lorsatix.mthink.map_launcher";
    private static String EXTRA_LATITUDE = "com.lorsatix.mthink.map_latitude";
    private static String EXTRA_LONGITUDE = "com.lorsatix.mthink.map_longitude";
    private static String EXTRA_ADDRESS = "com.lorsatix.mthink.map_address";
    private static String EXTRA_FIX = "com.lorsatix.mthink.map_fix";
    /**
     * A missing launcher extra is read as LAUNCHER_DIRECT in onCreate.
     */
    private static int LAUNCHER_RESULT = 0;
    private static int LAUNCHER_DIRECT = 1;

    /**
     * Fallback point when a view-mode launch lacks coordinate extras, and the spot setupMap jumps
     * to before it animates to the device location.
     */
    private static final LatLng DEFAULT_LOCATION = new LatLng(37.517180, 127.041268);

    private static final LatLngBounds BOUNDS = new LatLngBounds(new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));

    private View titleLayout = null;
    private View titleBackground = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;

    private View placePointView = null;
    /**
     * These fields, like progressBar, googleMap, geocoder and zoomLevel, are package-private
     * because PlaceDetailCallback and LocationPermissionCallback write to them directly.
     */
    TextView placeText = null;
    TextView placeTitleText = null;
    ProgressBar progressBar = null;

    private EditText placeInput = null;

    private Button deleteButton = null;
    private UiListView placeListView = null;
    private PlaceAdapter resultAdapter = null;

    private LayoutInflater layoutInflater = null;

    private SettingsStore storeHelper = null;

    private FusedLocationProviderClient locationClient = null;

    GoogleMap googleMap = null;
    /**
     * Built in onCreate with the default locale, so the formatted addresses follow the device
     * language.
     */
    Geocoder geocoder = null;

    /**
     * Runs LocationTask instances and is shut down in onDestroy.
     */
    private TaskExecutor asyncHolder = new TaskExecutor();

    /**
     * Current chosen coordinate, shared by several steps: it comes from the launch extras in view
     * mode, or from the last known location and then from the camera target on each idle in pick
     * mode. LocationTask and the result builder both read it.
     */
    private double latitude;
    private double longitude;

    /**
     * Becomes true only when the search input is touched, so hideKeyboard calls the input method
     * only after such a touch.
     */
    private boolean keyboardShown = false;
    /**
     * Last text the watcher saw, used to skip a search for a query of two or more characters that
     * has not changed.
     */
    private String lastQuery = "";

    /**
     * Zoom used when centering the camera; onCreate raises it to 17 in fixed mode.
     */
    float zoomLevel = 15f;
    /**
     * Fixed mode also hides the my-location button in setupMap.
     */
    private boolean fixedMode = false;

    /**
     * One click handler shared by the title left button, the place box and the delete-input
     * button; it tells them apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();

            if (id == R.id.title_left_button) {

                // While search results are shown, the left button acts as back: it restores the
                // close look and clears the search instead of leaving.
                if (isListVisible()) {

                    leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
                    leftButton.setText(R.string.action_close);
                    resetSearch();
                }
                else {

                    onInit();
                }
            }
            else if (id == R.id.place_point_box) {

                // A visible progress bar means the current target is still being reverse-geocoded,
                // so the shown address may not match it yet.
                if (progressBar.getVisibility() == View.VISIBLE) {

                    Logger.warn("MapActivity", "mOnClickListener.onClick - loading...");
                    return;
                }

                String address = placeText.getText().toString();

                // A coordinate of exactly zero on either axis counts as not yet known, since the
                // fields start at 0.
                if (TextUtils.isEmpty(address) || latitude == 0 || longitude == 0) {

                    Logger.warn("MapActivity", "mOnClickListener.onClick - address empty or latiude or longitude zero");
                    return;
                }

                // The marker is added first and the snapshot is delayed by 200 ms, so the map can
                // draw the marker before it is captured.
                googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
                placeListView.postDelayed(() -> snapshotMap(address), 200);
            }
            else if (id == R.id.btn_delete_input) {

                placeInput.setText("");
            }
        }

        // Asks the map for a bitmap of its current view and passes it, with the address, to
        // setPlaceResult.
        private void snapshotMap(String address) {

            googleMap.snapshot(bitmp -> setPlaceResult(address, bitmp));
        }

        // Saves the snapshot to a temporary file and copies its path, name, size and dimensions,
        // plus the trimmed address and the current coordinate, into a FeedAttachPlace. It stores
        // that in the result and finishes. If saving yields null, no result is set and the screen
        // stays open.
        private void setPlaceResult(String address, Bitmap bitmp) {

            FileLoader.FileImage image = FileLoader.saveBitmapToTemp(bitmp);

            if (image != null) {

                TTTalkContent.FeedAttachPlace place = new TTTalkContent.FeedAttachPlace();

                place.path = image.path;
                place.name = image.name;
                place.size = image.size;
                place.height = image.height;
                place.width = image.width;
                place.address = address.trim();
                place.latitude = latitude;
                place.longitude = longitude;

                // The launch intent itself is reused as the result data, so the caller gets back
                // the launch extras along with the place.
                Intent intent = getIntent();

                intent.putExtra(MapActivity.EXTRA_PLACE, place);

                MapActivity.this.setResult(android.app.Activity.RESULT_OK, intent);

                onInit();
            }
        }
    };

    /**
     * Opens the map in pick mode for a result; it slides up from the bottom.
     */
    public static void launchForResult(Activity activity, int requestCode) {

        Intent intent = new Intent(activity, MapActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_LAUNCHER, LAUNCHER_RESULT);

        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    /**
     * Like launchForResult, but started from the fragment so the result goes back to it. It also
     * sets the fixed-mode extra to true, which zooms closer and hides the my-location button.
     */
    public static void launchFromFragment(ChatBaseFragment fragment, int requestCode, boolean fix) {

        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, MapActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_LAUNCHER, LAUNCHER_RESULT);
        intent.putExtra(EXTRA_FIX, true);

        fragment.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    /**
     * Opens the map in view mode, centered on the given point, with the address as the marker
     * title; no result is expected.
     */
    public static void launchWithCoordinates(Activity activity, double latitude, double longitude, String address) {

        Intent intent = new Intent(activity, MapActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_LAUNCHER, LAUNCHER_DIRECT);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        intent.putExtra(EXTRA_ADDRESS, address);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    /**
     * Reverse-geocodes the activity's current latitude and longitude off the UI thread and shows
     * the formatted address in the place box.
     */
    private class LocationTask extends BackgroundTask<Void, Void, String> {

        public LocationTask(TaskExecutor asyncHolder) {

            super(asyncHolder);
        }

        @Override
        protected String doInBackground(Void... params) {

            try {

                // Only the best match is requested. Any exception here, including one from a null
                // list, is caught below and the task returns null.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

                if (! addresses.isEmpty()) {

                    Address address = addresses.get(0);
                    String placeName = formatAddress(address);

                    if (Logger.enabled) {

                        Logger.debug("MapActivity", "LocationTask.onCameraChange - [localityName=" + placeName + "] address=" + address.toString());
                    }

                    return placeName;
                }
            }
            catch (Exception e) {

                Logger.warn("MapActivity", "LocationTask - Exception" + e);
            }

            return null;
        }

        /**
         * This also runs with a null result, which empties the place text but still hides the
         * progress bar and sets the title.
         */
        @Override
        protected void onPostExecute(String result) {

            progressBar.setVisibility(View.GONE);
            placeText.setText(result);
            placeTitleText.setText(R.string.map_send_locaion);
        }
    }

    /**
     * Joins the address lines with ", " after removing the country name from each line; for a US
     * address the country is matched as "USA". For example, lines ["1 Main St, Springfield, IL,
     * USA", ""] become "1 Main St, Springfield, IL," and the empty second line is skipped. If
     * every line ends up empty, the full country name is returned.
     */
    final String formatAddress(Address address) {

        // specific address format e.g. United States address

        String countryName = address.getCountryName();

        if (countryName != null) {

            if(Locale.US.getCountry().equals(address.getCountryCode())) {

                countryName = "USA";
            }
        }

        // generic algorithm: 1st + 2nd + 3rd

        StringBuffer buffer = new StringBuffer();
        int index;
        int max = address.getMaxAddressLineIndex();

        // getMaxAddressLineIndex returns -1 when the address has no lines, so the loop is skipped
        // and the country name is returned.
        for (index = 0; index <= max; index++) {

            if (index == 0) {

                buffer.append(removeCountry(countryName, address.getAddressLine(index)));
            }
            else if (buffer.length() > 0) {

                // Once the buffer has text, a later line is added after a comma only if it is
                // non-empty; while the buffer is still empty, a line is appended as is, so a blank
                // first line produces no leading comma.
                String addressLine = removeCountry(countryName, address.getAddressLine(index));

                if (! TextUtils.isEmpty(addressLine)) {

                    buffer.append(", ");
                    buffer.append(addressLine);
                }
            }
            else {

                buffer.append(removeCountry(countryName, address.getAddressLine(index)));
            }
        }

        // Falls back to the unmodified country name, which may itself be null.
        if (buffer.length() == 0) {

            return address.getCountryName();
        }

        return buffer.toString();
    }

    /**
     * View-mode setup: it centers on the launch coordinate, adds a marker titled with the given
     * address and shows its info window, then enables the my-location layer. On Android 6.0 and
     * later it asks for permission first.
     */
    private void initMapAt(String name, GoogleMap googleMap) {

        this.googleMap = googleMap;

        // normal map type
        googleMap.setMapType(1);

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));

        googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(name)).showInfoWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
            Permissions.Options options = new Permissions.Options();

            options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
            options.sendDontAskAgainToSettings(false);

            // On grant, LocationPermissionCallback enables the layer through this.googleMap, which
            // must already be assigned above.
            Permissions.check(this, permissions, null, options, new LocationPermissionCallback(MapActivity.this));
        }
        else {

            // Before Android 6.0, permissions are granted at install time, so the layer is enabled
            // directly.
            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Clearing the text runs the watcher, which does not search an empty query but records it as
     * lastQuery, so retyping the previous query searches again.
     */
    private void resetSearch() {

        placeInput.setText("");
        hideKeyboard();
        placeListView.setVisibility(View.GONE);

        resultAdapter.clear();
        resultAdapter.notifyDataSetChanged();
    }

    private void hideKeyboard() {

        if (keyboardShown) {

            InputUtils.hideKeyboard(this, placeInput);
        }

        // The flag is reset even when nothing was hidden.
        keyboardShown = false;
    }

    /**
     * Moves the map below the title bar. It gives the parent of a child view inside the fragment's
     * view new FrameLayout params with a 65 dp top margin, keeping its width and height.
     */
    private void adjustMapMargin(MapFragment mapFragment) {

        View view = ((View)mapFragment.getView().findViewById(1).getParent());

        int width = view.getLayoutParams().width;
        int height = view.getLayoutParams().height;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

        params.setMargins(0, DisplayUtils.dpToPx(65.0f), 0, 0);
        view.setLayoutParams(params);
    }

    @Override
    public int getInvalidId() {

        return 90;
    }

    @Override
    protected int getLayoutId() {

        return R.layout.map_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        layoutInflater = getLayoutInflater();

        storeHelper = SettingsStore.getInstance(this);

        // Prompts the user to install or update Google Play services when they are missing or out
        // of date; the map and the fused location client depend on them.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

        titleLayout = ViewFinder.findActivityView(this, R.id.layout_title);
        titleLayout.setVisibility(View.VISIBLE);

        titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
        titleText = (TextView) ViewFinder.findChildView(titleLayout, R.id.title_title_text);
        leftButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_left_button);
        rightButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_right_button);

        // The right title button keeps its space but is hidden on this screen.
        rightButton.setVisibility(View.INVISIBLE);

        leftButton.setOnClickListener(clickListener);
        leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
        leftButton.setText(R.string.action_close);
        titleText.setText(R.string.map_title);

        placePointView = ViewFinder.findActivityView(this, R.id.place_point);
        placeText = (TextView) ViewFinder.findActivityView(this, R.id.place_point_text);
        placeTitleText = (TextView) ViewFinder.findActivityView(this, R.id.place_point_title_text);
        progressBar = (ProgressBar) ViewFinder.findActivityView(this, R.id.place_point_progress);

        ViewFinder.findActivityView(this, R.id.place_point_box).setOnClickListener(clickListener);

        // The place box starts in the loading state until the first reverse-geocoding result
        // arrives.
        progressBar.setVisibility(View.VISIBLE);
        placePointView.setClickable(true);
        placeText.setText("");
        placeTitleText.setText("");

        geocoder = new Geocoder(this, Locale.getDefault());

        Intent intent = getIntent();
        // A missing launcher extra counts as a view-mode launch.
        int launcher = intent.getIntExtra(EXTRA_LAUNCHER, LAUNCHER_DIRECT);

        fixedMode = intent.getBooleanExtra(EXTRA_FIX, false);

        if (fixedMode) {

            zoomLevel = 17f;
        }

        if (launcher == LAUNCHER_RESULT) {

            checkLocationPermission();
        }
        else {

            // Missing coordinate extras fall back to DEFAULT_LOCATION.
            latitude = intent.getDoubleExtra(EXTRA_LATITUDE, DEFAULT_LOCATION.latitude);
            longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, DEFAULT_LOCATION.longitude);
            showAddressPlace(intent.getStringExtra(EXTRA_ADDRESS));
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Shuts down the executor that runs LocationTask.
        asyncHolder.shutdown();
    }

    /**
     * Back first closes an open search list and restores the close button; otherwise it leaves the
     * screen the same way the close button does.
     */
    @Override
    public void onBackPressed() {

        if (isListVisible()) {

            leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
            leftButton.setText(R.string.action_close);
            resetSearch();
            return;
        }

        onInit();
    }

    /**
     * Finishing path used by close, back, the permission dialog and a successful pick; it hides
     * the keyboard first and slides the screen down.
     */
    @Override
    public void onInit() {

        hideKeyboard();
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    /**
     * Removes every occurrence of the country name and trims the result. replaceAll treats the
     * name as a regular expression, so characters such as '.' or '(' in it act as pattern syntax.
     */
    private String removeCountry(String country, String address) {

        if (country != null) {

            return address.replaceAll(country, "").trim();
        }

        return address;
    }

    private boolean isListVisible() {

        return placeListView.getVisibility() == View.VISIBLE;
    }

    /**
     * Requests location permission when neither fine nor coarse location is held; on grant it
     * calls itself again, which then takes the else branch. Once a permission is held, it asks for
     * the last known location and builds the search UI: adapter, input, delete button, result list
     * and their listeners.
     */
    private void checkLocationPermission() {

        // Either permission is enough; the request is made only when both are missing.
        if (PermissionHelper.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            PermissionHelper.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
            Permissions.Options options = new Permissions.Options();

            options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
            options.sendDontAskAgainToSettings(false);

            PermissionHandler permissionListener = new PermissionHandler() {

                // A denial or a permanent block shows a non-cancelable dialog that offers the app
                // settings and then closes the map.
                @Override
                public void onDenied(Context paramContext, ArrayList<String> deniedPermissions) {

                    super.onDenied(paramContext, deniedPermissions);

                    showLocationPermissionDialog();
                }

                @Override
                public void onJustBlocked(Context paramContext, ArrayList<String> deniedPermission, ArrayList<String> permanentDenied) {

                    super.onJustBlocked(paramContext, deniedPermission, permanentDenied);

                    showLocationPermissionDialog();
                }

                @Override
                public void onGranted() {

                    checkLocationPermission();
                }
            };

            Permissions.check(this, permissions, null, options, permissionListener);
        }
        else {

            // getLastLocation may succeed with a null location, and onLocationReceived then does
            // nothing; the map stays unset and the progress bar stays visible.
            locationClient.getLastLocation().addOnSuccessListener(location -> onLocationReceived(location));

            resultAdapter = new PlaceAdapter(this, R.layout.item_list_map_result);

            placeInput = (EditText) ViewFinder.findActivityView(this, R.id.edit_place_input);

            deleteButton = (Button)ViewFinder.findActivityView(this, R.id.btn_delete_input);
            deleteButton.setOnClickListener(clickListener);

            placeListView = (UiListView) ViewFinder.findActivityView(this, R.id.list_place_view);
            placeListView.setAdapter(resultAdapter);
            placeListView.setVisibility(View.GONE);
            placeListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // Any scroll that leaves the idle state hides the keyboard.
                    if (scrollState != SCROLL_STATE_IDLE) {

                        hideKeyboard();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            placeListView.setOnItemClickListener((parent, view, position, id) -> onPlaceSelected(parent, view, position, id));

            placeInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable es) {

                    try {

                        String search = es.toString();

                        // Queries shorter than two characters never search, a repeat of the
                        // previous text is skipped, and lastQuery is updated in every case. For
                        // example, typing "ca" searches, deleting back to "c" records "c", and
                        // typing "ca" again searches again.
                        if (search.length() >= 2) {

                            if (Logger.enabled) {

                                Logger.debug("MapActivity", "afterTextChanged - search=" + search + ", old=" + lastQuery);
                            }

                            if (! search.equals(lastQuery)) {

                                resultAdapter.getFilter().filter(search);
                            }
                        }

                        lastQuery = search;
                    }
                    catch (Exception e) {

                        Logger.error("MapActivity", "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
                    }
                }
            });

            // Touching the input opens the result list and switches the left button to back.
            placeInput.setOnTouchListener((view, motionEvent) -> onInputTouched(view, motionEvent));
        }
    }

    /**
     * Shows a non-cancelable dialog whose button press goes to onPermissionDialogClick.
     */
    private void showLocationPermissionDialog() {

        BaseDialog dialog = DialogHelper.create(this, 4278190335L, "\uc9c0\ub3c4\uad8c\ud55c \uc2b9\uc778 \ud6c4 \uc0ac\uc6a9\uc774 \uac00\ub2a5\ud569\ub2c8\ub2e4.", (dlg, which) -> onPermissionDialogClick(dlg, which));

        dialog.setCancelable(false);
        dialog.setButton1Text("\uc124\uc815\ud654\uba74");
        dialog.show();
    }

    /**
     * Any button dismisses the dialog. The positive button also opens this app's system settings
     * page in a new task that is kept out of history and recents. Either way the map screen is
     * then finished.
     */
    private void onPermissionDialogClick(DialogInterface dialog, int which) {

        dialog.dismiss();

        if (which == DialogInterface.BUTTON_POSITIVE) {

            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);

            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            startActivity(intent);
        }

        onInit();
    }

    /**
     * View-mode layout: it loads the map asynchronously, and initMapAt draws the marker when the
     * map is ready. The place box and the search box are hidden.
     */
    private void showAddressPlace(String address) {

        MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map_fragment);
        mapFragment.getMapAsync(googleMap -> initMapAt(address, googleMap));

        View placePointLayout = ViewFinder.findActivityView(this, R.id.place_point_layout);
        View searchBox = ViewFinder.findActivityView(this, R.id.edit_input_layout);
        placePointLayout.setVisibility(View.GONE);
        searchBox.setVisibility(View.GONE);

        // These are still looked up in view mode, so onBackPressed's isListVisible check finds a
        // hidden list rather than a null field.
        placeInput = (EditText) ViewFinder.findActivityView(this, R.id.edit_place_input);

        placeListView = (UiListView) ViewFinder.findActivityView(this, R.id.list_place_view);
        placeListView.setVisibility(View.GONE);
    }

    /**
     * A null location leaves the map unset.
     */
    private void onLocationReceived(Location location) {

        if (location != null) {

            latitude = location.getLatitude();
            longitude = location.getLongitude();

            MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map_fragment);
            mapFragment.getMapAsync(googleMap -> setupMap(mapFragment, googleMap));
        }
    }

    /**
     * Pick-mode map setup: the camera jumps to DEFAULT_LOCATION, then animates to the device
     * location. The idle listener reverse-geocodes wherever the camera settles, including after
     * these animations and after user drags.
     */
    private void setupMap(MapFragment mapFragment, GoogleMap googleMap) {

        this.googleMap = googleMap;

        // normal map type
        googleMap.setMapType(1);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, zoomLevel));

        LatLng coordinate = new LatLng(latitude, longitude);

        googleMap.animateCamera(CameraUpdateFactory.newLatLng(coordinate));
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, zoomLevel));

        googleMap.setOnCameraIdleListener(() -> onCameraIdle(googleMap));

        // No permission check here, because this path is reached only from
        // checkLocationPermission's branch where a location permission is already held.
        googleMap.setMyLocationEnabled(true);

        if (fixedMode) {

            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }

        adjustMapMargin(mapFragment);
    }

    /**
     * Stores the settled camera target as the chosen coordinate. When a geocoder backend is
     * present, it puts the place box into the loading state and starts a new LocationTask;
     * otherwise the box keeps its current state.
     */
    private void onCameraIdle(GoogleMap googleMap) {

        latitude = googleMap.getCameraPosition().target.latitude;
        longitude = googleMap.getCameraPosition().target.longitude;

        if (Geocoder.isPresent()) {

            progressBar.setVisibility(View.VISIBLE);
            placeText.setText("");
            placeTitleText.setText("");

            LocationTask task = new LocationTask(asyncHolder);

            task.execute();
        }
    }

    private boolean onInputTouched(View view, MotionEvent motionEvent) {

        keyboardShown = true;

        if (placeListView.getVisibility() != View.VISIBLE) {

            placeListView.setVisibility(View.VISIBLE);
        }

        leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);
        leftButton.setText(R.string.action_back);
        // Returning false lets the EditText still handle the touch for focus and the cursor.
        return false;
    }

    /**
     * Looks up the tapped prediction and requests its details; PlaceDetailCallback later moves the
     * camera and fills the place box. The search UI is reset right away, without waiting for the
     * reply.
     */
    private void onPlaceSelected(AdapterView parent, View view, int position, long id) {

        TTTalkContent.PlaceItem place = (TTTalkContent.PlaceItem)parent.getItemAtPosition(position);

        if (place != null) {

            ServerApis.fetchPlaceDetails(this, 0, place.placeId, new PlaceDetailCallback(this));

            if (isListVisible()) {

                leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
                leftButton.setText(R.string.action_close);
                resetSearch();
            }
        }
    }

    /**
     * Adapter over the autocomplete predictions kept in its own items list instead of
     * ArrayAdapter's storage. getCount, getItem and getView read that list, which stays null
     * (count 0) until the first non-empty result arrives.
     */
    private class PlaceAdapter extends ArrayAdapter<TTTalkContent.PlaceItem> {

        private ArrayList<TTTalkContent.PlaceItem> items = null;

        public PlaceAdapter(Context context, int resource) {

            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ResultViewHolder holder;
            TTTalkContent.PlaceItem item = (TTTalkContent.PlaceItem)items.get(position);

            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.item_list_map_result, null);
                holder = new ResultViewHolder(convertView);

                convertView.setTag(holder);
            }
            else {

                holder = (ResultViewHolder)convertView.getTag();
            }

            holder.item = item;
            holder.nameText.setText(item.name);
            holder.addressText.setText(item.address);

            // Picks the background by position so the rows look like one grouped block: single,
            // top, middle or bottom. For example, with 3 items, positions 0, 1 and 2 get top,
            // middle and bottom.
            if (getCount() == 1) {

                holder.itemView.setBackgroundResource(R.drawable.bg_list_item_single);
            }
            else {

                int last = getCount() - 1;

                if (position == 0) {

                    holder.itemView.setBackgroundResource(R.drawable.item_list_selector_top);
                }
                else if (position == last) {

                    holder.itemView.setBackgroundResource(R.drawable.item_list_selector_bottom);
                }
                else {

                    holder.itemView.setBackgroundResource(R.drawable.item_list_selector_middle);
                }
            }

            return convertView;
        }

        @Override
        public TTTalkContent.PlaceItem getItem(int position) {

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public int getCount() {

            if (items == null) {

                return 0;
            }

            return items.size();
        }

        /**
         * A new Filter is built on each call. performFiltering only starts the autocomplete
         * request and returns empty results, which make publishResults invalidate the list; the
         * real predictions arrive later in the callback, which calls publishResults itself.
         */
        @Override
        public Filter getFilter() {

            Filter filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults filterResults = new FilterResults();

                    if (constraint != null) {

                        String query = constraint.toString();

                        UploadCallback callback = new UploadCallback() {

                            @Override
                            public void onSuccess(int sessionId, String url, ResponseBase response) {

                                PlaceSearchResponse result = (PlaceSearchResponse)response;
                                FilterResults filterResults = new FilterResults();

                                filterResults.count = result.predictions.size();
                                filterResults.values = result.predictions;

                                publishResults(constraint, filterResults);
                            }

                            // A failed search leaves the current list unchanged.
                            @Override
                            public void onFailure(int sessionId, int state, ErrorResponse response) {
                            }

                            @Override
                            public void onStart(int sessionId, String url) {
                            }

                            @Override
                            public ResponseBase parseResponse(int sessionId, String url, String json) {

                                return ResponseBase.create(PlaceSearchResponse.class, json);
                            }
                        };

                        ServerApis.fetchPlaceAutocomplete(MapActivity.this, 0, query, callback);
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // Empty or missing results keep the old items and only invalidate the view.
                    if ((results != null) && (results.count > 0)) {

                        items = (ArrayList) results.values;
                        notifyDataSetChanged();
                    }
                    else {

                        notifyDataSetInvalidated();
                    }
                }
            };

            return filter;
        }
    }

    /**
     * Holds the row's text views and bound item; from RecyclerView.ViewHolder it uses only the
     * itemView field.
     */
    private static class ResultViewHolder extends RecyclerView.ViewHolder {

        public TTTalkContent.PlaceItem item;
        public TextView nameText;
        public TextView addressText;

        public ResultViewHolder(View itemView) {

            super(itemView);

            this.nameText = (TextView)ViewFinder.findChildView(itemView, R.id.establish_text);
            this.addressText = (TextView)ViewFinder.findChildView(itemView, R.id.location_text);
        }
    }
}
