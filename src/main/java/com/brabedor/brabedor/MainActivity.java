/*
 * Runs the signed-in resident screen of a gate-opening app. It checks a stored login token, then
 * shows four tabbed panes, finds nearby gate beacons through the AltBeacon library and sends user
 * actions as form posts to one HTTP endpoint. Most state lives in the default SharedPreferences,
 * which the get/is helpers read on every call and NeedLogin clears before it sends the user back
 * to LoginActivity. Each server call packs an action into an HttpAsyncWrapper and runs it in
 * HttpAsync off the main thread; onPostExecute then picks an HttpAsync_*Resp handler by the
 * wrapper's RespFunction name. A separate Android 8+ Bluetooth LE scan hands its matches to
 * NotificationReceiver through a PendingIntent, and onDestroy leaves that scan running while
 * nearby alerts are on.
 */
package com.brabedor.brabedor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cepheuen.elegantnumberbutton.view.ElegantNumberButton;
import com.ebanx.swipebtn.OnActiveListener;
import com.ebanx.swipebtn.SwipeButton;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.json.JSONObject;

/**
 * Implements BeaconConsumer so that beaconManager.bind(this) in onCreate leads to
 * onBeaconServiceConnect. The range notifier is added and ranging starts only in that callback, so
 * no beacon work runs before the service connects.
 */
public class MainActivity extends AppCompatActivity implements BeaconConsumer {

    /**
     * Created once in onCreate after binding. The AltBeacon library uses it to lower its scan rate
     * while the app's activities are in the background; this field only keeps the reference.
     */
    private BackgroundPowerSaver backgroundPowerSaver;
    /**
     * Stays null when the user is not logged in, because onCreate leaves before the ranging setup.
     * That is why stopRangingBeacons checks it before use.
     */
    private BeaconManager beaconManager;

    // Last time each gate was opened (timeout window: 1 minute)
    private Map<Integer, Long> AlreadySeen = new HashMap<Integer, Long>();

    // Last time a nearby alert was sent for each gate (timeout window: 10 minutes)
    private Map<Integer, Long> AlreadySeenNearby = new HashMap<Integer, Long>();
    /**
     * OpenGateAuto compares AlreadySeen against this value: an entry older than now minus the
     * window allows the same gate to be opened again.
     */
    private long TimeOutWindow = 1000*60*1; // 1 minute = 60000 milliseconds
    /**
     * SendNearbyAlert compares AlreadySeenNearby against this value; it equals 600000 ms.
     */
    private long TimeOutWindowNearby = 1000*60*10; // 10 minutes

    // Beacon Ranging/Swiping
    private List<Integer> BeaconList = new ArrayList<Integer>();
    /**
     * Miss counter for each gate, keyed by equipment ID. It is set to 0 whenever the gate appears
     * in a ranging pass and raised by one at the end of every pass. Once it is above 5, the gate's
     * button is hidden and the entry is removed. It holds the same keys as BeaconList.
     */
    private Map<Integer,Integer> BeaconsAlreadySeen = new HashMap<Integer,  Integer>();
    /**
     * Only one progress window exists at a time: a request creates it only when this field is
     * null. The response handlers that close it also set the field back to null, so overlapping
     * requests share one window and the first of those replies closes it.
     */
    private ProgressDialog globalDialog = null; // <-- this will help updating the progress dialog correctly; accessible throughout the application

    public Region propertyRegion = null;

    /**
     * Registers the Bluetooth state receiver, then either hands off to login or builds the whole
     * UI. On the logged-in path the order is: push setup, layout, permission prompts, Bluetooth
     * status text and LE scan, AltBeacon binding, profile text, the account web page, the version
     * label, and then the listeners for navigation, help, the two switches and logout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register bluetooth adapter state
        if (isPropertyAccessPlus()) {
            // onDestroy unregisters this receiver under the same isPropertyAccessPlus test.
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            this.registerReceiver(mReceiver, filter);
        }

        // check if we are logged in
        String _UserToken = getUserToken();
        // getUserToken falls back to an empty value, so an absent key and the token NeedLogin
        // clears both fail this test.
        if (_UserToken == null || _UserToken.isEmpty() || _UserToken.equals("")) {
            // NeedLogin ends in finish() and the else branch is skipped, so on this path no layout
            // is set and no views are looked up.
            NeedLogin();
        } else {

            // Runs before the layout is set. It only touches preferences and starts an
            // asynchronous token fetch, so it needs no views.
            pushNCheck();
            setContentView(R.layout.activity_main);

            // permissions check
            checkPermissions(Manifest.permission.INTERNET);

            // check if bluetooth is enabled
            TextView headerAccessPlus_Text = (TextView) findViewById(R.id.headerAccessPlus_Text);
            // Without the gate feature, the beacon pane shows a fixed message and the static logo
            // instead of the spinner. The beacon manager is still bound below, but
            // onBeaconServiceConnect returns early in that case.
            if (!isPropertyAccessPlus()) {
                headerAccessPlus_Text.setText("Your property does not support Access+ at this time.");
                findViewById(R.id.loader_ppLogo).setVisibility(View.VISIBLE);
                findViewById(R.id.loader_progressBar).setVisibility(View.GONE);
                TextView txt_nearbyNotif = (TextView) findViewById(R.id.txt_nearbyNotif);
                txt_nearbyNotif.setText("Your property does not support Access+ at this time.");
            } else {
                // permissions check (for BLE)
                checkPermissions(Manifest.permission.BLUETOOTH);
                checkPermissions(Manifest.permission.BLUETOOTH_ADMIN);
                checkPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);

                // permissions check (for Location)
                checkLocationPermission();

                // A null adapter means the device has no Bluetooth. A disabled adapter also skips
                // startBLEScan here; mReceiver starts the scan later on STATE_ON.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (mBluetoothAdapter == null) {
                    headerAccessPlus_Text.setText("Unfortunately, your phone lacks bluetooth support. Access+ will not work on this device.");
                    findViewById(R.id.loader_ppLogo).setVisibility(View.VISIBLE);
                    findViewById(R.id.loader_progressBar).setVisibility(View.GONE);
                } else {
                    if (!mBluetoothAdapter.isEnabled()) {
                        headerAccessPlus_Text.setText("Please enable bluetooth on this device in order for Access+ to work!");
                        findViewById(R.id.loader_ppLogo).setVisibility(View.VISIBLE);
                        findViewById(R.id.loader_progressBar).setVisibility(View.GONE);
                    } else {
                        // only gets run at start up on app load -- will only re-load activity if app killed/restarted
                        startBLEScan();
                    }
                }
            }

            // BLUETOOTH SCAN (FOREGROUND)
            beaconManager = BeaconManager.getInstanceForApplication(this);
            // This AltBeacon layout reads a 16-byte first identifier at bytes 4-19 and two 2-byte
            // identifiers at bytes 20-21 and 22-23. The range notifier treats id2 as the property
            // ID and id3 as the equipment ID. The parser is added before bind so that it is in
            // place when ranging begins.
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            // bind is asynchronous: onBeaconServiceConnect runs later, and only there are
            // notifiers added and regions ranged.
            beaconManager.bind(this); // bind to service
            backgroundPowerSaver = new BackgroundPowerSaver(this);

            // profile information
            TextView text_Name = (TextView) findViewById(R.id.text_Name);
            TextView text_PropertyName = (TextView) findViewById(R.id.text_PropertyName);
            text_Name.setText(getFulName());
            text_PropertyName.setText(getPropertyName());

            // My Account (Webview)
            CookieManager.getInstance().setAcceptCookie(true); // useful for being logged in on web as the user
            WebView account_Webview = (WebView) findViewById(R.id.account_Webview);
            account_Webview.getSettings().setJavaScriptEnabled(true);
            // Signs the embedded account page in with the stored username and the URL-encoded
            // token; the username is appended exactly as stored.
            account_Webview.loadUrl("https://www.gatewise.example/Residents/Login.aspx?isApp=true&username=" + getUsername() + "&DeviceType=Android&Token=" + getUserTokenEncoded());
            account_Webview.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Writes cookies to persistent storage after each page load; NeedLogin removes
                    // all cookies again on logout.
                    CookieSyncManager.getInstance().sync();
                }

                @Override
                public boolean shouldOverrideUrlLoading (WebView view, String url) {
                    // keep every link inside the webview
                    return false;
                }

            });

            // update text data
            TextView txt_ppVersion = (TextView) findViewById(R.id.txt_ppVersion);
            try {
                // The version name comes from the installed package; if the lookup throws, the
                // label shows "??" instead.
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                txt_ppVersion.setText("Gatewise v" + version);
            } catch (PackageManager.NameNotFoundException e) {
                txt_ppVersion.setText("Gatewise v??");
                e.printStackTrace();
            }

            // navigation bar
            BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
            final TextView header_Text = (TextView) findViewById(R.id.header_Text);
            // Each tab makes its own layout visible, hides the other three and sets both header
            // views and the loader logo. The beacon tab hides the logo only when BeaconList
            // already holds gates, which matches what the range notifier shows.
            navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.navigation_access_plus:
                            header_Text.setVisibility(View.GONE);
                            findViewById(R.id.headerAccessPlus_Text).setVisibility(View.VISIBLE);
                            findViewById(R.id.accessPlus_Layout).setVisibility(View.VISIBLE);
                            findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                            findViewById(R.id.account_Layout).setVisibility(View.GONE);
                            findViewById(R.id.help_Layout).setVisibility(View.GONE);
                            findViewById(R.id.settings_Layout).setVisibility(View.GONE);
                            // BeaconList is the range notifier's record of gates that have a
                            // button, so an empty list means the pane still shows the waiting
                            // logo.
                            if (!BeaconList.isEmpty()) {
                                findViewById(R.id.loader_ppLogo).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.loader_ppLogo).setVisibility(View.VISIBLE);
                            }
                            return true;
                        case R.id.navigation_account:
                            findViewById(R.id.headerAccessPlus_Text).setVisibility(View.GONE);
                            header_Text.setVisibility(View.VISIBLE);
                            header_Text.setText("My Account");
                            findViewById(R.id.accessPlus_Layout).setVisibility(View.GONE);
                            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                            findViewById(R.id.loader_ppLogo).setVisibility(View.GONE);
                            findViewById(R.id.account_Layout).setVisibility(View.VISIBLE);
                            findViewById(R.id.help_Layout).setVisibility(View.GONE);
                            findViewById(R.id.settings_Layout).setVisibility(View.GONE);
                            return true;
                        case R.id.navigation_help:
                            findViewById(R.id.headerAccessPlus_Text).setVisibility(View.GONE);
                            header_Text.setVisibility(View.VISIBLE);
                            header_Text.setText("Help");
                            findViewById(R.id.accessPlus_Layout).setVisibility(View.GONE);
                            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                            findViewById(R.id.loader_ppLogo).setVisibility(View.VISIBLE);
                            findViewById(R.id.account_Layout).setVisibility(View.GONE);
                            findViewById(R.id.help_Layout).setVisibility(View.VISIBLE);
                            findViewById(R.id.settings_Layout).setVisibility(View.GONE);
                            return true;
                        case R.id.navigation_settings:
                            findViewById(R.id.headerAccessPlus_Text).setVisibility(View.GONE);
                            header_Text.setVisibility(View.VISIBLE);
                            header_Text.setText("Settings");
                            findViewById(R.id.accessPlus_Layout).setVisibility(View.GONE);
                            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                            findViewById(R.id.loader_ppLogo).setVisibility(View.GONE);
                            findViewById(R.id.account_Layout).setVisibility(View.GONE);
                            findViewById(R.id.help_Layout).setVisibility(View.GONE);
                            findViewById(R.id.settings_Layout).setVisibility(View.VISIBLE);
                            return true;
                    }
                    // An unknown item ID still returns true, which lets the navigation view mark
                    // the item as selected without changing any layout.
                    return true;
                }
            });

            // force profile tab if not access plus
            if (!isPropertyAccessPlus()) {
                // setSelectedItemId fires the listener above, so the account pane is made visible
                // through the same switch case.
                navigation.setSelectedItemId(R.id.navigation_account);
            }

            // send help message button
            Button btn_Help = (Button) findViewById(R.id.btn_Help);
            btn_Help.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SendMessage();
                }
            });

            // pushN switch
            final Switch switch_pushN = (Switch) findViewById(R.id.switch_pushN);
            // The switch starts from the saved isPushN value. TogglePushN sends the new state, and
            // its response handler then either keeps the switch as it is or sets it back.
            switch_pushN.setChecked(isPushN());
            switch_pushN.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Boolean isChecked = (switch_pushN.isChecked());
                    TogglePushN(isChecked);
                }
            });

            // nearby notification
            final Switch switch_nearbyNotif = (Switch) findViewById(R.id.switch_nearbyNotif);
            // Disabled when the property lacks the gate feature. isNearbyNotif also returns false
            // below Android 8, so the switch starts unchecked there.
            switch_nearbyNotif.setEnabled(isPropertyAccessPlus());
            switch_nearbyNotif.setChecked(isNearbyNotif());
            switch_nearbyNotif.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Boolean isChecked = (switch_nearbyNotif.isChecked());
                    ToggleNearbyNotif(isChecked);
                }
            });

            // logout button
            Button btn_Logout = (Button) findViewById(R.id.btn_Logout);
            btn_Logout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Logging out uses the same path as a missing or rejected token.
                    NeedLogin();
                }
            });
        }
    }

    /**
     * All three overloads write to the default SharedPreferences that every getter in this class
     * reads. apply() updates the in-memory copy at once and writes to disk in the background, so a
     * getter called right afterwards already sees the new value.
     */
    public void saveSharedPreference(String key, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor localEditor = settings.edit();
        localEditor.putString(key, value);
        localEditor.apply();
    }

    public void saveSharedPreference(String key, Integer value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor localEditor = settings.edit();
        localEditor.putInt(key, value);
        localEditor.apply();
    }

    public void saveSharedPreference(String key, Boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor localEditor = settings.edit();
        localEditor.putBoolean(key, value);
        localEditor.apply();
    }

    /**
     * Stops beacon ranging first, while PropertyID and PropertyID_2 are still stored, because
     * stopRangingBeacons rebuilds the regions from them. Then the preferences are reset, web
     * cookies are removed on Android 5+, LoginActivity is started and this activity is finished.
     * Username, FirstName and LastName are not cleared here.
     */
    public void NeedLogin() {
        stopRangingBeacons();
        saveSharedPreference("UserToken","");
        saveSharedPreference("PropertyName","");
        // -1 is the "no property" value: getPropertyID treats anything below 1 as logged out, and
        // the ranging code checks PropertyID_2 > -1.
        saveSharedPreference("PropertyID",-1);
        saveSharedPreference("PropertyID_2",-1);
        saveSharedPreference("PropertyTypeID",-1);
        saveSharedPreference("PropertyAccessPlus",false);
        saveSharedPreference("isAdminUser",false);
        saveSharedPreference("isPushN",false);
        saveSharedPreference("isPushNSetup",false);
        saveSharedPreference("isNearbyNotif",false);

        // logout of the website
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }

        Intent login_intent=new Intent(this,LoginActivity.class);
        startActivity(login_intent);
        finish();
    }

    public String getUserToken() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String UserToken = settings.getString("UserToken", "");
        return UserToken;
    }

    /**
     * If encoding throws, the raw token is returned unchanged. The result goes into the account
     * page URL and into every HttpAsync body as Token.
     */
    public String getUserTokenEncoded() {
        String UserToken = getUserToken();
        try {
            UserToken = URLEncoder.encode(UserToken, "UTF-8");
        } catch (Exception e) {
            // just in case it fails
        }
        return UserToken;
    }

    public Integer getPropertyID() {
        return getPropertyID(true);
    }

    /**
     * Reads PropertyID with -1 as the default. With pushNLogOffIfBad true, which the no-argument
     * overload passes, any value below 1 triggers NeedLogin, yet the bad value is still returned.
     * stopRangingBeacons passes false because it runs inside NeedLogin, so a bad ID there cannot
     * start a second logout.
     */
    public Integer getPropertyID(Boolean pushNLogOffIfBad) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Integer PropertyID = settings.getInt("PropertyID", -1);
        if (PropertyID < 1 && pushNLogOffIfBad) {
            NeedLogin();
        }
        return PropertyID;
    }

    public Integer getPropertyID_2() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Integer PropertyID_2 = settings.getInt("PropertyID_2", -1);
        return PropertyID_2;
    }

    public Integer getPropertyTypeID() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 5 when the key was never stored, while NeedLogin stores -1.
        Integer PropertyTypeID = settings.getInt("PropertyTypeID", 5);
        return PropertyTypeID;
    }

    public String getPropertyName() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String PropertyName = settings.getString("PropertyName", "Unknown Property");
        return PropertyName;
    }

    public Boolean isPropertyAccessPlus() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so an absent key turns the beacon features on.
        Boolean PropertyAccessPlus = settings.getBoolean("PropertyAccessPlus", true);
        return PropertyAccessPlus;
    }

    public Boolean isAdminUser() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean isAdminUser = settings.getBoolean("isAdminUser", false);
        return isAdminUser;
    }

    public Boolean isPushN() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean isPushN = settings.getBoolean("isPushN", false);
        return isPushN;
    }

    public String getUsername() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String Username = settings.getString("Username", "");
        return Username;
    }

    public String getFulName() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String FirstName = settings.getString("FirstName", "");
        String LastName = settings.getString("LastName", "");
        // Joins the two names with a space, so a missing first or last name leaves a leading or
        // trailing space.
        return FirstName + " " + LastName;
    }

    // enable pushN by default the first time, then refresh the FCM token
    public void pushNCheck() {
        // contains() checks whether a key exists, not its value. The first run ever stores
        // isPushNSetup and, if isPushN was never written, turns push on. NeedLogin writes both
        // keys, so after a logout this default is not applied again. The FCM token is fetched and
        // sent on every call, whatever isPushN says.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean isPushNSetup = settings.contains("isPushNSetup");
        Boolean isPushN = settings.contains("isPushN");
        if (!isPushNSetup) {
            // pushN has not been checked before
            saveSharedPreference("isPushNSetup",true);
            if (!isPushN) {
                // need to turn it on
                saveSharedPreference("isPushN",true);
            }
        }
        // The success listener is bound to this activity, so it is dropped if the activity stops
        // before the token arrives. Failures have no listener and pass silently.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(MainActivity.this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String mToken = instanceIdResult.getToken();
                        Log.d("FCM Token", "FCM: Token: " + mToken);

                        RefreshFCMToken(mToken);
                    }
                });
    }

    // Access Plus Options
    // BLUETOOTH listener for enabling/disabling adapter
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Reacts to adapter state broadcasts. Off and turning off show the enable-Bluetooth prompt
        // and hide the beacon pane. Turning on shows a wait message. On restores the pane and
        // restarts the LE scan through startBLEScan; AltBeacon ranging is not restarted here.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            TextView headerAccessPlus_Text = (TextView) findViewById(R.id.headerAccessPlus_Text);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is missing. It matches no case, so nothing
                // changes.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        headerAccessPlus_Text.setText("Please enable bluetooth on this device in order for Access+ to work!");
                        findViewById(R.id.loader_ppLogo).setVisibility(View.VISIBLE);
                        findViewById(R.id.loader_progressBar).setVisibility(View.GONE);
                        findViewById(R.id.accessPlus_Layout).setVisibility(View.GONE);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        // turning on
                        headerAccessPlus_Text.setText("Please wait while bluetooth is being activated on your device..");
                        findViewById(R.id.loader_ppLogo).setVisibility(View.VISIBLE);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // turned on
                        headerAccessPlus_Text.setText("Scanning for nearby gates..");
                        findViewById(R.id.loader_ppLogo).setVisibility(View.VISIBLE);
                        findViewById(R.id.loader_progressBar).setVisibility(View.VISIBLE);
                        findViewById(R.id.accessPlus_Layout).setVisibility(View.VISIBLE);
                        startBLEScan();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        headerAccessPlus_Text.setText("Please enable bluetooth on this device in order for Access+ to work!");
                        findViewById(R.id.loader_ppLogo).setVisibility(View.VISIBLE);
                        findViewById(R.id.loader_progressBar).setVisibility(View.GONE);
                        findViewById(R.id.accessPlus_Layout).setVisibility(View.GONE);
                        break;
                }
            }
        }
    };

    // NEARBY NOTIFICATION FUNCTIONALITY

    public Boolean isNearbyNotif() {
        // Nearby alerts need both the gate feature and Android 8 (O), the first version with the
        // PendingIntent form of startScan used below. When both hold, the stored flag defaults to
        // true.
        if (isPropertyAccessPlus() && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            Boolean isNearbyNotif = settings.getBoolean("isNearbyNotif", true);
            return isNearbyNotif;
        } else {
            return false;
        }
    }

    /////////////////////////////////////
    public static ScanFilter getScanFilter(Integer s_PropertyID, Integer s_PropertyTypeID) {
        // Builds a manufacturer-data filter for the LE scanner. Both arrays are 23 bytes long, and
        // a record matches when each of its bytes ANDed with the mask equals the data byte ANDed
        // with the mask. A zero mask byte therefore leaves that record byte unchecked. The fixed
        // UUID fills data bytes 2-17; positive IDs fill the major and minor slots, and
        // non-positive IDs write zeros into the mask at those slots instead.
        ScanFilter.Builder beaconFilterBuilder = new ScanFilter.Builder();
        byte id = (byte)0;
        byte[] manufacturerData = new byte[]{
                id, id, id, id, id, id, id, id, id, id, id, id, id, id, id, id, id, id, id, id, id, id, id}; // 23 bytes: [2-17] UUID, [18-19] Major (Property ID), [20-21] Minor (Property Type ID), [22] tx power
        byte idMask = (byte)0;
        byte[] manufacturerDataMask = new byte[]{
                idMask, idMask, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, idMask, idMask, idMask}; // match the UUID [2] through [17], and (optionally) the Major [18-19]; the Minor [20-21] is matched only when given

        Integer ManufacturerID = 76;

        // The same UUID text appears in getBeaconRegion and getBeaconRegion_2, so the LE scan and
        // the ranging look for the same first identifier.
        UUID GlobalUUID = UUID.fromString("582495e7-650a-4719-99d5-99e715e08dc3");

        // Only place UUID in range 2 through 17 in manufacturerData
        System.arraycopy(ConversionUtils.UuidToByteArray(GlobalUUID), 0, manufacturerData, 2, 16);

        // Convert Org ID and Type ID to byte arrays and place them in:
        // [18] -- MAJOR [Property ID]
        // [20] -- MINOR [Property Type ID]

        // MAJOR [Property ID] (18 -- 19)
        if (s_PropertyID > 0) {
            // integerToByteArray gives two bytes, high byte first. 3070 becomes {11, -2}, because
            // 3070 = 11*256 + 254 and 254 wraps to -2 as a byte.
            System.arraycopy(ConversionUtils.integerToByteArray(s_PropertyID), 0, manufacturerData, 18, 2);
        } else {
            // startBLEScan passes -1 for both IDs, so on that path this branch and the matching
            // one for the minor both run.
            System.arraycopy(ConversionUtils.integerToByteArray(0), 0, manufacturerDataMask, 18, 2);
        }

        // MINOR [Property Type ID] (20 -- 21)
        if (s_PropertyTypeID > 0) {
            System.arraycopy(ConversionUtils.integerToByteArray(s_PropertyTypeID), 0, manufacturerData, 20, 2);
        } else {
            System.arraycopy(ConversionUtils.integerToByteArray(0), 0, manufacturerDataMask, 20, 2);
        }

        // The data and mask must have the same length, which the two 23-byte literals above keep.
        beaconFilterBuilder.setManufacturerData(ManufacturerID, manufacturerData, manufacturerDataMask);
        ScanFilter beaconFilter = beaconFilterBuilder.build();

        // return this value
        return beaconFilter;
    }

    /**
     * Restarts the Android 8+ background scan. Any earlier scan is stopped first. A new scan
     * starts only if nearby alerts are on, the adapter and its LE scanner exist and coarse
     * location is granted. Matches arrive as broadcasts to NotificationReceiver, with the extra
     * o-scan set, through a PendingIntent rather than a callback, so delivery does not depend on
     * this activity staying alive.
     */
    public void startBLEScan() {
        // only usable in Oreo and above
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            stopBLEScan();
            if (isNearbyNotif()) {
                Log.d("BEACONFOUND", "Nearby Notifs Enabled, setting up BLE SCAN");
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
                // build filter
                ScanFilter beaconFilter = getScanFilter(-1, -1);
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                filters.add(beaconFilter);
                final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // bluetooth adapter
                Boolean permCheck = (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null && permCheck) {
                    Intent intent = new Intent(this, NotificationReceiver.class);
                    intent.putExtra("o-scan", true);
                    // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent
                    // identity on each call and updates its extras in place. The copy kept in
                    // NotificationReceiver.BLEScanIntent is what stopBLEScan passes to stopScan.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // start scanning
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, pendingIntent);
                    // keep the PendingIntent so that the scan can be stopped later
                    NotificationReceiver.BLEScanIntent = pendingIntent;
                }
            }
        }
    }

    /**
     * Stops the scan that was started with the PendingIntent saved in
     * NotificationReceiver.BLEScanIntent. With no saved intent, for example before any scan began,
     * it only logs. The saved field is not cleared afterwards.
     */
    public void stopBLEScan() {
        // only usable in Oreo and above
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // bluetooth adapter
            Log.d("BEACONFOUND", "Nearby Notifs DISABLED, halting BLE SCAN");
            if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null && NotificationReceiver.BLEScanIntent != null) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(NotificationReceiver.BLEScanIntent);
            }
        }
    }

    // Location Permission Request
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    public void checkPermissions(String PermCheck) {
        if (ContextCompat.checkSelfPermission(this, PermCheck)!= PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                //This is called if user has denied the permission before. In this case the permission is not asked again.
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
    }

    /**
     * Acts only on Android 6+, with the gate feature, and when coarse location is not yet granted.
     * It shows an explanation dialog, and the system permission request runs from that dialog's
     * dismiss listener, so the prompt appears after the user closes the dialog. The answer arrives
     * in onRequestPermissionsResult with request code 1.
     */
    public void checkLocationPermission() {
        if (isPropertyAccessPlus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permCheck = (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (!permCheck) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Access+ Issue!");
                    builder.setMessage("Please Allow location otherwise you will not be able to open nearby gates!");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * Handles only PERMISSION_REQUEST_COARSE_LOCATION. An empty grantResults, which Android
     * delivers when the request is interrupted, counts as a denial and shows the warning. Nothing
     * here retries the request or starts scanning after a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("permissions","coarse location permission granted");
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Access+ Issue!");
                    builder.setMessage("You will not be able to open nearby gates!");
                    builder.setPositiveButton(android.R.string.ok, null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                    }
                    builder.show();
                }
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // STOP NEARBY SERVICES
        stopRangingBeacons();
        // Ranging always stops and the beacon service is unbound. The LE scan stops only when
        // nearby alerts are off, so with alerts on it keeps delivering to NotificationReceiver
        // after this activity is gone.
        if (isNearbyNotif() != true) {
            stopBLEScan();
        }

        // unregister mReceiver
        if (isPropertyAccessPlus()) {
            if(mReceiver != null) {
                this.unregisterReceiver(mReceiver);
            }
        }
    }

    /**
     * Opens a gate at most once per TimeOutWindow. Example: OpenGate ran at 100000 ms and this
     * runs at 130000; the cutoff is 130000 - 60000 = 70000, and 100000 is not below it, so nothing
     * is sent. At 170000 the cutoff is 110000, and the gate opens again.
     */
    private void OpenGateAuto(Integer EquipmentID) {
        // timeout window for auto gate opens

        // get properties
        Long lastSeen = AlreadySeen.get(EquipmentID);
        if (lastSeen != null) {
            // we have seen this gate before and we apply the timeout window
            long AutoTimeOut = System.currentTimeMillis() - TimeOutWindow;
            if (lastSeen < AutoTimeOut) {
                OpenGate(EquipmentID);
            }
        } else {
            OpenGate(EquipmentID);
        }
    }

    /**
     * Records the open time before sending, so OpenGateAuto sees it at once. Shows the shared
     * progress window unless one already exists or the activity is finishing, then posts
     * Action=OpenGate. The reply goes to HttpAsync_OpenGateResp, which also closes the window.
     */
    private void OpenGate(final Integer EquipmentID) {
        // add gate to check
        AlreadySeen.put(EquipmentID, System.currentTimeMillis()); // Add gate/current time to list

        final SwipeButton cur_sb = findViewById(R.id.sb_dummy);

        if (globalDialog == null && !isFinishing()) {
            // create the progress window
            globalDialog = new ProgressDialog(MainActivity.this);
            globalDialog.setMessage("Opening gate.. please wait.");
            globalDialog.setCancelable(false);
            globalDialog.setInverseBackgroundForced(false);
            globalDialog.show();
        }

        // Open Gate Request
        String Data = "Action=OpenGate&EquipmentID=" + EquipmentID;
        HttpAsyncWrapper wrapper = new HttpAsyncWrapper();
        wrapper.RespFunction = "OpenGateResp";
        wrapper.Data = Data;
        new HttpAsync().execute(wrapper);
    }

    /**
     * Sends the same open request with the head counts from the pool dialog. The reply also goes
     * to HttpAsync_OpenGateResp, so the Response the server returns is handled there once more.
     */
    private void OpenGate_Pool(Integer EquipmentID, Integer TotalGroup, Integer TotalGuests) {
        // add gate to check
        AlreadySeen.put(EquipmentID, System.currentTimeMillis()); // Add gate/current time to list

        if (globalDialog == null && !isFinishing()) {
            // create the progress window
            globalDialog = new ProgressDialog(MainActivity.this);
            globalDialog.setMessage("Completing pool check-in.. please wait.");
            globalDialog.setCancelable(false);
            globalDialog.setInverseBackgroundForced(false);
            globalDialog.show();
        }

        // Open Gate Request
        String Data = "Action=OpenGate&EquipmentID=" + EquipmentID + "&TotalGroup=" + TotalGroup + "&TotalGuests=" + TotalGuests;
        HttpAsyncWrapper wrapper = new HttpAsyncWrapper();
        wrapper.RespFunction = "OpenGateResp";
        wrapper.Data = Data;
        new HttpAsync().execute(wrapper);
    }

    /**
     * Sends Action=Nearby at most once per TimeOutWindowNearby. The timestamp is refreshed on
     * every call, sent or not, so an alert needs ten minutes since the previous call. Example:
     * sent at 0 min; at 5 min the cutoff is -5 min, so nothing is sent and the stamp becomes 5
     * min; at 12 min the cutoff is 2 min, and the 5 min stamp is not older, so nothing is sent
     * again.
     */
    public void SendNearbyAlert(Integer EquipmentID) {
        Log.d("NEARBY","sending nearby alert");
        // NEARBY ALERTS -- the app checks a local timeout before sending
        Long lastSeen = AlreadySeenNearby.get(EquipmentID);
        boolean readyToSend;
        if (lastSeen != null) {
            // we have seen this gate before and we apply the timeout window
            long NearbyTimeOut = System.currentTimeMillis() - TimeOutWindowNearby;
            if (lastSeen < NearbyTimeOut) {
                // timeout is complete - we can send out the alert
                readyToSend = true;
            } else {
                // this alert was already sent -- timeout is still ongoing
                readyToSend = false;
            }
        } else {
            // not seen -- ready to send
            readyToSend = true;
        }
        if (readyToSend) {
            // Nearby Alert Request
            String Data = "Action=Nearby&EquipmentID=" + EquipmentID;
            HttpAsyncWrapper wrapper = new HttpAsyncWrapper();
            wrapper.RespFunction = "NearbyResp";
            wrapper.Data = Data;
            new HttpAsync().execute(wrapper);
        }
        // Runs after the check on purpose, so each call restarts the window from now.
        AlreadySeenNearby.put(EquipmentID, System.currentTimeMillis()); // Add gate/current time to list
    }

    // send help message
    private void SendMessage() {
        TextView txt_helpMessage = (TextView) findViewById(R.id.txt_helpMessage);
        String Message = txt_helpMessage.getText().toString().trim();
        // Messages shorter than two characters after trimming only show a prompt.
        if (Message.length() < 2) {
            Toast.makeText(MainActivity.this, "Please enter a message!", Toast.LENGTH_LONG).show();
        } else {
            Button btn_Help = (Button) findViewById(R.id.btn_Help);
            // The text box and button stay disabled until HttpAsync_SendMessageResp turns them
            // back on, however the request ends.
            txt_helpMessage.setEnabled(false);
            btn_Help.setEnabled(false);

            if (globalDialog == null && !isFinishing()) {
                // create the progress window
                globalDialog = new ProgressDialog(MainActivity.this);
                globalDialog.setMessage("Sending message.. please wait.");
                globalDialog.setCancelable(false);
                globalDialog.setInverseBackgroundForced(false);
                globalDialog.show();
            }

            // the message is form-encoded so that '&' or '=' cannot add parameters
            String EncodedMessage = Message;
            try {
                EncodedMessage = URLEncoder.encode(Message, "UTF-8");
            } catch (Exception e) {
                // just in case it fails
            }
            String Data = "Action=SendMessage&Message=" + EncodedMessage;
            HttpAsyncWrapper wrapper = new HttpAsyncWrapper();
            wrapper.RespFunction = "SendMessageResp";
            wrapper.Data = Data;
            new HttpAsync().execute(wrapper);
        }
    }

    /**
     * Sends the new state as the text true or false. Saving isPushN and fetching a fresh FCM token
     * wait for HttpAsync_TogglePushNResp, which reads the switch again rather than using isActive.
     */
    private void TogglePushN(final Boolean isActive) {
        if (globalDialog == null && !isFinishing()) {
            // create the progress window
            globalDialog = new ProgressDialog(MainActivity.this);
            globalDialog.setMessage("Updating settings.. please wait.");
            globalDialog.setCancelable(false);
            globalDialog.setInverseBackgroundForced(false);
            globalDialog.show();
        }

        String Data = "Action=TogglePushN&isActive=" + isActive;
        HttpAsyncWrapper wrapper = new HttpAsyncWrapper();
        wrapper.RespFunction = "TogglePushNResp";
        wrapper.Data = Data;
        new HttpAsync().execute(wrapper);
    }

    /**
     * Purely local: the choice is saved and no request is sent. startBLEScan then stops the old
     * scan and starts a new one only if the flag is now on, so switching off stops scanning. Below
     * Android 8 the switch is forced back off.
     */
    private void ToggleNearbyNotif(final Boolean isActive) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            saveSharedPreference("isNearbyNotif", isActive);
            Toast.makeText(MainActivity.this, "Success!", Toast.LENGTH_LONG).show();
            startBLEScan(); // reset ble scan
        } else {
            // set back to false
            final Switch switch_nearbyNotif = (Switch) findViewById(R.id.switch_nearbyNotif);
            switch_nearbyNotif.setChecked(false);
            Toast.makeText(MainActivity.this, "Error! -- Please update Android version for this feature!", Toast.LENGTH_LONG).show();
        }
    }

    // set new FCM token
    public void RefreshFCMToken(String FCMToken) {
        // Posts the token as it is. The reply handler does nothing, so a failed send is not
        // retried here. Called from pushNCheck on every logged-in start and after push is switched
        // on.
        String Data = "Action=RefreshFCMToken&FCMToken=" + FCMToken;
        HttpAsyncWrapper wrapper = new HttpAsyncWrapper();
        wrapper.RespFunction = "RefreshFCMTokenResp";
        wrapper.Data = Data;
        new HttpAsync().execute(wrapper);
    }

    //BEACONS

    @Override
    public void onBeaconServiceConnect() {
        // Runs once the service bound in onCreate connects. Without the gate feature nothing is
        // registered. Otherwise the range notifier is added before ranging starts, and the main
        // region and, when one is set, the second property's region both feed that same notifier.
        if (!isPropertyAccessPlus()) {
            // NO ACCESS PLUS -- ignore
            return;
        }

        // All monitor callbacks are empty, so entering or leaving a region has no effect.
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
            }

            @Override
            public void didExitRegion(Region region) {
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
            }
        });

        beaconManager.addRangeNotifier(new RangeNotifier() {
            // Read once when the notifier is created. It may be null; the empty-list branch below
            // checks for that.
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // bluetooth adapter
            // View changes and SendNearbyAlert are posted to the main looper, where views may be
            // touched and an AsyncTask may be started.
            Handler refresh = new Handler(Looper.getMainLooper());

            // Each pass does three things in order. First it creates or updates the button for
            // every beacon and resets its miss counter. Then it ages all counters and hides gates
            // that were missed too long. Last, it shows the scanning state when no gate is left.
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                Log.d("Beacon","Ranging..");
                for (Beacon beacon: beacons) {

                    // getId2 and getId3 follow the parser layout set in onCreate: the two-byte
                    // identifiers at bytes 20-21 and 22-23.
                    final Integer PropertyID = beacon.getId2().toInt();
                    final Integer EquipmentID = beacon.getId3().toInt();
                    final String VGAName = beacon.getBluetoothName();

                    // adding a security check for admin users anywhere OR resident in this property only
                    if (isAdminUser() || PropertyID.equals(getPropertyID()) || PropertyID.equals(getPropertyID_2())) {
                        // ALLOW
                    } else {
                        // STOP RANGING BEACONS - RETURN
                        try {
                            // A beacon from another property stops ranging for the whole region it
                            // arrived in, not just that beacon. The region is ranged again only
                            // when onBeaconServiceConnect runs again. getPropertyID() in the test
                            // above can also trigger NeedLogin if the stored ID is below 1.
                            beaconManager.stopRangingBeaconsInRegion(region);
                        } catch (RemoteException e) {
                        } // Unknown exception...
                        continue; // skip this beacon
                    }

                    // BeaconList holds the gates that already have a button, so the setup and the
                    // nearby alert run once per appearance. A gate that was aged out counts as new
                    // again.
                    if (BeaconList.contains(EquipmentID) != true) {
                        // ADD TO GLOBAL BEACON LIST + SWIPER BLOCK

                        // create swiper button
                        refresh.post(new Runnable() { public void run() {

                            // set text
                            TextView headerAccessPlus_Text = (TextView) findViewById(R.id.headerAccessPlus_Text);
                            headerAccessPlus_Text.setText("Swipe a gate below to open!");

                            // Hide loading Access+ Logo
                            if (findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE) {
                                findViewById(R.id.loader_ppLogo).setVisibility(View.GONE);
                            }

                            // Hide loading progress bar
                            findViewById(R.id.loader_progressBar).setVisibility(View.GONE);

                            // Only the layout's single placeholder button is used, and it takes
                            // the gate's equipment ID as its view ID. While it shows one gate, a
                            // second new gate finds no view with sb_dummy and gets no button, but
                            // it is still added to BeaconList.
                            final SwipeButton cur_sb = (SwipeButton) findViewById(R.id.sb_dummy);
                            if (cur_sb != null) {
                                // set text, id, enabled, listener
                                cur_sb.setText(VGAName);
                                // The view ID becomes the equipment ID, so later passes and the
                                // aging loop find the button with findViewById(EquipmentID).
                                cur_sb.setId(EquipmentID);
                                cur_sb.setActivated(true);
                                // Swiping calls OpenGate directly, without OpenGateAuto's time
                                // window.
                                cur_sb.setOnActiveListener(new OnActiveListener() {
                                    @Override
                                    public void onActive() {
                                        // ADD OPEN GATE REQUEST
                                        OpenGate(EquipmentID);
                                    }
                                });
                                cur_sb.setVisibility(View.VISIBLE);
                            }
                        }});

                        // send nearby alert
                        refresh.post(new Runnable() {
                            public void run() {
                                // Posted so that the HTTP task starts on the main thread like
                                // every other request.
                                SendNearbyAlert(EquipmentID);
                            }
                        });

                        // add to global beacon list
                        BeaconList.add(EquipmentID);
                    }

                    // update our swipe block with the new name
                    refresh.post(new Runnable() { public void run() {
                        // set text
                        SwipeButton cur_sb = (SwipeButton) findViewById(EquipmentID);
                        // The label is refreshed on every pass in case the beacon's Bluetooth name
                        // changed; the lookup is null when the gate has no button.
                        if (cur_sb != null) {
                            cur_sb.setText(VGAName);
                        }
                    }});

                    // update our beacon list to be 0
                    BeaconsAlreadySeen.put(EquipmentID, 0);
                }

                // go through the gates already shown
                for (Iterator<Map.Entry<Integer,Integer>> it = BeaconsAlreadySeen.entrySet().iterator(); it.hasNext();)  {
                    Map.Entry<Integer,Integer> entry = it.next();
                    Integer EquipmentID = entry.getKey();
                    Integer seen = entry.getValue();

                    // Counter example: a gate seen in pass k is set to 0 and becomes 1 at the end
                    // of that pass. If it is missed in the next five passes it reaches 6, and in
                    // the sixth missed pass 6 > 5 hides it and removes it from both collections.
                    if (seen > 5) {
                        // not seen in more than 5 ranging passes -- hide it until found again

                        // disable swiper block
                        refresh.post(new Runnable() { public void run() {
                            // get current swipe button
                            final SwipeButton cur_sb = (SwipeButton) findViewById(EquipmentID);
                            if (cur_sb != null) {
                                cur_sb.setVisibility(View.GONE);
                                cur_sb.setActivated(false);
                                cur_sb.setText("Unknown");
                                // Giving the view back the sb_dummy ID frees it for the next new
                                // gate, and the empty listener stops a swipe from opening the old
                                // gate.
                                cur_sb.setId(R.id.sb_dummy); // <-- explicit call to sb_dummy
                                cur_sb.setOnActiveListener(new OnActiveListener() {
                                    @Override
                                    public void onActive() {
                                        // the dummy gate does nothing
                                    }
                                });
                            }
                        }});

                        // remove from global beacon list
                        BeaconList.remove(EquipmentID);
                        // Removing through the iterator is required here; removing from
                        // BeaconsAlreadySeen directly inside the loop would throw
                        // ConcurrentModificationException.
                        it.remove();
                    } else {
                        // Integer is immutable, so the raised count must be stored back with put.
                        // Replacing the value of an existing key during iteration is allowed.
                        seen++;
                        BeaconsAlreadySeen.put(EquipmentID, seen); // update to higher amount
                    }
                }

                // change title to indicate that we are searching for gates
                if (BeaconList.isEmpty()) {
                    // The scanning text and spinner appear only while Bluetooth is on, so they do
                    // not overwrite the enable-Bluetooth prompt set by mReceiver.
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        // change bluetooth text + show loader icons
                        refresh.post(new Runnable() {
                            public void run() {
                                TextView headerAccessPlus_Text = (TextView) findViewById(R.id.headerAccessPlus_Text);
                                headerAccessPlus_Text.setText("Scanning for nearby gates..");

                                findViewById(R.id.loader_progressBar).setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    // activate app logo image if visible
                    refresh.post(new Runnable() {
                        public void run() {
                            // The logo returns only while the beacon tab's loading panel is
                            // visible; the other tabs hide that panel.
                            if (findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE) {
                                findViewById(R.id.loader_ppLogo).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

            } // end Ranging Event Hooks
        }); // end beaconManager.addRangeNotifier

        // A RemoteException is ignored here and leaves the region unranged without notice.
        try {
            beaconManager.startRangingBeaconsInRegion(getBeaconRegion());
        } catch (RemoteException e) { }
        // PropertyID_2 is filled only when it is unset (-1). The saved value then lasts until
        // NeedLogin resets it.
        if (getPropertyID_2() == -1 && getPropertyID() == 3070) {
            // pair property 3070 with second property 1061
            saveSharedPreference("PropertyID_2",1061);
        } else if (getPropertyID_2() == -1 && getPropertyID() == 1061) {
            // pair property 1061 with second property 3070
            saveSharedPreference("PropertyID_2",3070);
        }
        // Reads the value saved just above, so a newly paired property is ranged in this same
        // call.
        if (getPropertyID_2() > -1) {
            // run this command if/only if our second property is set
            try {
                beaconManager.startRangingBeaconsInRegion(getBeaconRegion_2());
            } catch (RemoteException e) { }
        }

    }

    // GLOBAL BEACON REGION Variable -- Dynamic Based on Property ID (admins range every property -- we check in didRangeBeaconsInRegion)
    public Region getBeaconRegion() {
        // The region's unique ID is PPBeacon_ plus the decimal property ID. AltBeacon treats
        // regions with the same unique ID as equal, which lets stopRangingBeacons build a new
        // equal region to stop ranging.
        String PropertyID = "PPBeacon_" + getPropertyID().toString();

        String HexID = Integer.toHexString(getPropertyID());
        // Pads the ID to four hex digits by keeping the last four characters of "0000" + hex.
        // Example: 3070 is bfe; "0000bfe" without its first 3 characters is 0bfe, giving 0x0bfe.
        // Values above 0xffff keep only their last four digits.
        HexID = "0x" + ("0000" + HexID).substring(HexID.length()); // <-- get to format == 0x0000, we need Hex Property ID to be stuck to 4 characters length

        // restrict the region to the property unless admin
        Identifier ADB_PropertyID;
        // Admins get a null second identifier, which matches any property. The range callback then
        // lets their beacons through with its isAdminUser test.
        if (isAdminUser()) {
            // admin users can connect to all beacons anywhere
            ADB_PropertyID = null;
        } else {
            // Identifier.parse reads the 0x-prefixed text as a hex number, which is compared with
            // the beacon's two-byte id2.
            ADB_PropertyID = Identifier.parse(HexID);
        }

        Region PropertyRegion = new Region(PropertyID,
                Identifier.parse("582495e7-650a-4719-99d5-99e715e08dc3"),
                ADB_PropertyID, // <-- we will pass the property range in (limits beacon searching)
                null
        );
        return PropertyRegion;
    }

    // GLOBAL BEACON REGION PROPERTY 2 Variable -- Dynamic Based on second Property ID
    public Region getBeaconRegion_2() {
        // Works like getBeaconRegion for PropertyID_2, but it always restricts to that property,
        // admins included. It is called only when PropertyID_2 is above -1.
        String PropertyID = "PPBeacon_" + getPropertyID_2().toString();

        String HexID = Integer.toHexString(getPropertyID_2());
        HexID = "0x" + ("0000" + HexID).substring(HexID.length()); // <-- get to format == 0x0000, we need Hex Property ID to be stuck to 4 characters length

        Identifier ADB_PropertyID;
        ADB_PropertyID = Identifier.parse(HexID);

        Region PropertyRegion = new Region(PropertyID,
                Identifier.parse("582495e7-650a-4719-99d5-99e715e08dc3"),
                ADB_PropertyID,
                null
        );
        return PropertyRegion;
    }

    /**
     * Does nothing before onCreate has created the beacon manager. Stops ranging for each stored
     * property and then unbinds. Passing false keeps getPropertyID from calling NeedLogin, which
     * itself calls this method.
     */
    public void stopRangingBeacons() {
        if (beaconManager != null)  {
            if (getPropertyID(false) > -1) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(getBeaconRegion());
                } catch (RemoteException e) { } // Unknown exception when unbinding App. ignore
            }
            if (getPropertyID_2() > -1) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(getBeaconRegion_2());
                } catch (RemoteException e) { } // Unknown exception when unbinding App. ignore
            }
            beaconManager.unbind(this); // unbind from service
        }
    }

    public void didRangeBeaconsInRegionGlobal(Collection<Beacon> beacons, Region region) {

    }


    //REST API

    // Default Response (not set)
    public void HttpAsync_DefaultResp(HttpAsyncWrapper wrapper) {
        // Reached when RespFunction matches none of the names in onPostExecute.
        Toast.makeText(this, "--Default--", Toast.LENGTH_LONG).show();
    }

    // NEARBY Response
    public void HttpAsync_NearbyResp(HttpAsyncWrapper wrapper) {

    }

    // SEND MESSAGE
    public void HttpAsync_SendMessageResp(HttpAsyncWrapper wrapper) {
        // unhide help
        TextView txt_helpMessage = (TextView) findViewById(R.id.txt_helpMessage);
        // Whatever the outcome, the help inputs are turned back on and the shared progress window
        // is closed and cleared.
        Button btn_Help = (Button) findViewById(R.id.btn_Help);

        if (!"Error!".equals(wrapper.Response)) { txt_helpMessage.setText(null); } // keep an unsent message
        txt_helpMessage.setEnabled(true);
        btn_Help.setEnabled(true);

        if (globalDialog != null && globalDialog.isShowing()) {
            globalDialog.dismiss();
        }
        globalDialog = null;

        // "Error!" is the value doInBackground sets on any failure; any other reply counts as
        // sent.
        if ("Error!".equals(wrapper.Response)) {
            Toast.makeText(MainActivity.this, "We had trouble sending this information to Gatewise!", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(MainActivity.this, "Message Sent Successfully!", Toast.LENGTH_LONG).show();
        }
    }

    // PushN Response
    public void HttpAsync_TogglePushNResp(HttpAsyncWrapper wrapper) {
        // Called after the server answers TogglePushN. Any reply other than "Error!" counts as
        // success. With the switch on, a fresh FCM token is fetched and sent, and only then is
        // isPushN saved as true and success shown. With the switch off, false is saved at once.
        final Switch switch_pushN = (Switch) findViewById(R.id.switch_pushN);

        Boolean isChecked = (switch_pushN.isChecked());

        switch_pushN.setEnabled(true);

        if (globalDialog != null && globalDialog.isShowing()) {
            globalDialog.dismiss();
        }
        globalDialog = null;

        // on error the setting is unchanged: set the switch back
        if ("Error!".equals(wrapper.Response)) {
            // isPushN still holds the value from before the click, because only the success paths
            // below save it.
            switch_pushN.setChecked(isPushN());
            Toast.makeText(MainActivity.this, "We had trouble sending this information to Gatewise!", Toast.LENGTH_LONG).show();
            return;
        }

        // check if we are active -- if we are we need to save the new token
        if (isChecked) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(MainActivity.this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String mToken = instanceIdResult.getToken();
                            Log.d("FCM Token", "FCM: Token: " + mToken);

                            // makes call
                            RefreshFCMToken(mToken);

                            // save new need setting
                            saveSharedPreference("isPushN", true);

                            // victory statement
                            Toast.makeText(MainActivity.this, "Success!", Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            saveSharedPreference("isPushN", false);

            // victory statement
            Toast.makeText(MainActivity.this, "Success!", Toast.LENGTH_LONG).show();
        }
    }

    // REFRESH FCM -- SAVE TOKEN
    public void HttpAsync_RefreshFCMTokenResp(HttpAsyncWrapper wrapper) {

    }

    // Open Gate Response
    public void HttpAsync_OpenGateResp(HttpAsyncWrapper wrapper) {

        // Expects a JSON object with Response, Message, EquipmentID, MaxGuests and PoolCloses.
        // getString and getInt throw when a key is missing or has the wrong type. The "Error!"
        // text from a failed request is not JSON either, so all of these lead to the error dialog
        // in the catch block. Otherwise Response selects the outcome: Success, Pool, Closed,
        // Unauthorized, or any other value shown as an error.
        Integer GateDelay = -1;
        Integer MaxGuests = -1;
        String Response;
        String Message;
        String PoolCloses;
        Integer EquipmentID;

        // Try to get info from the response string
        try {
            JSONObject responseObject = new JSONObject(wrapper.Response);

            Response = responseObject.getString("Response");
            Message = responseObject.getString("Message");
            EquipmentID = responseObject.getInt("EquipmentID");
            MaxGuests = responseObject.getInt("MaxGuests");
            PoolCloses = responseObject.getString("PoolCloses");

        } catch (Exception e) {
            // unable to read the response

            // create dialog box
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Open Gate Error!"); //set alertdialog title
            // The exception message names the parsing problem, such as the missing key.
            builder.setMessage("Error: " + e.getMessage() + " -- Please contact Gatewise."); //set alertdialog message
            builder.setCancelable(true);

            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            // finish handling error
            if (globalDialog != null && globalDialog.isShowing()) {
                globalDialog.dismiss();
            }
            globalDialog = null;

            return; // return -- NO SUCCESSFUL RESPONSE
        }

        if (Response.equals("Success")) {
            Toast.makeText(MainActivity.this, "Gate Opened Successfully!", Toast.LENGTH_LONG).show();
        } else if (Response.equals("Pool")) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pool Check In");

            // build the check-in form
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(25, 25, 25, 25);

            TextView groupText = new TextView(this);
            groupText.setText("How many total people are in your group? This includes yourself, infants, and anyone not swimming.\n");
            layout.addView(groupText);

            // Group Number
            final ElegantNumberButton TotalGroup = new ElegantNumberButton(this);
            TotalGroup.setNumber("1");
            // The group size is limited to 1 to 10 whatever the server sends; only the guest range
            // comes from the reply.
            TotalGroup.setRange(1,10);
            layout.addView(TotalGroup);

            // Guests Number Text
            TextView guestText = new TextView(this);
            guestText.setText("\nHow many people in your group are guests? This includes anyone not living in your house as their primary legal residence.\n");
            layout.addView(guestText);

            // Guests Number
            final ElegantNumberButton TotalGuests = new ElegantNumberButton(this);
            TotalGuests.setNumber("0");
            // MaxGuests comes from the reply and sets the upper end of the guest count.
            TotalGuests.setRange(0, MaxGuests);
            layout.addView(TotalGuests);

            // Guests Number Error Text
            final TextView TotalGuestsError = new TextView(this);
            TotalGuestsError.setText("\n");
            TotalGuestsError.setTextColor(Color.RED);
            layout.addView(TotalGuestsError);

            // Number Change Listener (update message on pool guest change)
            final int MaxGuestsFinal = MaxGuests;
            TotalGuests.setOnValueChangeListener(new ElegantNumberButton.OnValueChangeListener() {
                @Override
                public void onValueChange(ElegantNumberButton view, int oldValue, int newValue) {
                    // The warning appears when the count reaches MaxGuests; lowering the count
                    // afterwards does not clear it.
                    if (newValue == MaxGuestsFinal) {
                        TotalGuestsError.setText("This pool only allows a maximum of " + String.valueOf(MaxGuestsFinal) + " guests. If you bring in more than " + String.valueOf(MaxGuestsFinal) + " guests, a violation will be issued and sent to the management company.");
                    }
                }
            });

            // Pool Closes
            TextView poolCloseslText = new TextView(this);
            // PoolCloses is shown as the server sent it, in bold after an info icon.
            poolCloseslText.setText("\n " + PoolCloses + "\n");
            poolCloseslText.setTypeface(null, Typeface.BOLD);
            poolCloseslText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_info_24px, 0, 0, 0);
            layout.addView(poolCloseslText);

            // Verification Message
            TextView VerificationText = new TextView(this);
            VerificationText.setText("\nBy clicking 'CHECK IN' you are confirming that you are " + getFulName().toUpperCase() + " and are agreeing to follow the rules below:\n");
            VerificationText.setTypeface(null, Typeface.BOLD);
            layout.addView(VerificationText);

            // Rules
            TextView rulesText = new TextView(this);
            rulesText.setText(Message);
            rulesText.setScroller(new Scroller(this));
            rulesText.setVerticalScrollBarEnabled(true);
            rulesText.setMovementMethod(new ScrollingMovementMethod());
            layout.addView(rulesText);

            // The form sits in a ScrollView so long rules text stays reachable inside the dialog.
            final ScrollView sc = new ScrollView(this);
            sc.addView(layout);

            // Copied into a final local so the Check In listener can use it.
            final Integer equipmentId = EquipmentID; // extract equipment id from gate
            builder.setView(sc);

            builder.setPositiveButton("Check In", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // ElegantNumberButton returns its value as text, and setRange keeps that text
                    // numeric, so parseInt receives digits.
                    Integer TotalGroupCount = Integer.parseInt(TotalGroup.getNumber());
                    Integer TotalGuestsCount = Integer.parseInt(TotalGuests.getNumber());

                    // Starts a new request with its own progress window. By the time the user
                    // taps, the block at the end of this method has already closed and cleared
                    // globalDialog, because builder.show does not wait.
                    OpenGate_Pool(equipmentId, TotalGroupCount, TotalGuestsCount);
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        } else if (Response.equals("Closed")) {
            // create dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Gate Closed!"); //set alertdialog title
            builder.setMessage(Message); //set alertdialog message
            builder.setCancelable(true);

            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } else if (Response.equals("Unauthorized")) {
            // create dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Not Authorized!"); //set alertdialog title
            builder.setMessage(Message); //set alertdialog message
            builder.setCancelable(true);

            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } else {
            // create dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Open Gate Error!"); //set alertdialog title
            // The raw response here is the whole JSON body, since parsing succeeded.
            builder.setMessage("Error: " + wrapper.Response + " -- Please contact Gatewise."); //set alertdialog message
            builder.setCancelable(true);

            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }

        // finish handling errors
        if (globalDialog != null && globalDialog.isShowing()) {
            // Runs for every parsed reply, including after the pool and other dialogs are shown,
            // so the progress window does not stay open behind them.
            globalDialog.dismiss();
        }
        globalDialog = null;
    }

    /**
     * Carries one request through HttpAsync. URL and Data go out, doInBackground fills in
     * Response, and RespFunction names the handler that onPostExecute calls. Every caller builds a
     * new wrapper.
     */
    private class HttpAsyncWrapper {
        public String URL = "https://www.gatewise.example/admin/Crons.aspx";
        public String Data;
        public String Response;
        public String RespFunction;
    }

    /**
     * An AsyncTask whose background step posts the form and whose result step, on the main thread,
     * hands the filled wrapper to a handler. The progress type is declared but nothing is ever
     * published.
     */
    private class HttpAsync extends AsyncTask<HttpAsyncWrapper, HttpAsyncWrapper, HttpAsyncWrapper> {
        /**
         * The body is the fixed fields, then the encoded token, then the caller's Data, all joined
         * by &, so callers must encode their own values. Any exception is logged and sets Response
         * to "Error!". That includes an HTTP error status, which makes getInputStream throw.
         */
        @Override
        // only the first wrapper is sent
        protected HttpAsyncWrapper doInBackground(HttpAsyncWrapper... Args) {
            try {

                // Open connection
                URL url = new URL(Args[0].URL);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Accept", "*/*");

                String Data = "";
                Data += "hash=YOUR_API_HASH";
                Data += "&command=AndroidAction";
                Data += "&Token=" + getUserTokenEncoded();
                Data += "&";
                Data += Args[0].Data;

                // Send POST request
                con.setDoOutput(true);
                // OutputStreamWriter without a charset uses the platform default, which is UTF-8
                // on Android. Closing the writer flushes the body before the reply is read.
                BufferedWriter w = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
                w.write(Data);
                w.close();

                // Get Response
                con.connect();
                InputStream is = con.getInputStream();
                StringBuffer buffer = new StringBuffer();
                int ch;
                // Reads one byte at a time and casts each to a char, so each byte becomes one
                // character of the response text.
                while ((ch = is.read()) != -1) {
                    buffer.append((char) ch);
                }
                String Response = buffer.toString();
                Args[0].Response = Response;

                //Close open connections
                con.disconnect();
            } catch (Exception e) {
                Log.e(e.toString(), "Something with request: " + e.getMessage());
                Args[0].Response = "Error!";
            }
            return Args[0];
        }

        /**
         * Runs on the main thread. A body of exactly "Bad Token" logs the user out, and no handler
         * is called. RespFunction is compared with ==, by reference. That matches only because
         * every caller assigns the same string literals written here, and equal literals are one
         * interned object.
         */
        @Override
        protected void onPostExecute(HttpAsyncWrapper result) {
            // check bad token
            if ("Bad Token".equals(result.Response)) {
                Toast.makeText(MainActivity.this, result.Response, Toast.LENGTH_LONG).show();
                NeedLogin();
            } else {
                // call to the function requested (Resp)
                if (result.RespFunction == "NearbyResp") {
                    HttpAsync_NearbyResp(result);
                } else if (result.RespFunction == "OpenGateResp") {
                    HttpAsync_OpenGateResp(result);
                } else if (result.RespFunction == "SendMessageResp") {
                    HttpAsync_SendMessageResp(result);
                } else if (result.RespFunction == "TogglePushNResp") {
                    HttpAsync_TogglePushNResp(result);
                } else if (result.RespFunction == "RefreshFCMTokenResp") {
                    HttpAsync_RefreshFCMTokenResp(result);
                } else {
                    HttpAsync_DefaultResp(result);
                }
            }
        }
    }

    //OTHER FUNCTIONALITY

    public static final class ConversionUtils {

        /**
         * The private constructor prevents instances; every member is static.
         */
        private ConversionUtils() {
        }

        /**
         * Index 0-15 gives the uppercase hex digit for a four-bit value.
         */
        private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

        // UUIDs
        public static UUID bytesToUuid(byte[] bytes) {
            // Expects 16 bytes. Each byte becomes two hex digits, and the 32 digits are cut into
            // the 8-4-4-4-12 groups that UUID.fromString reads; fewer bytes make substring throw.
            // Example: the byte -85 masked with 0xFF is 171, which gives A and then B.
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = HEX_ARRAY[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
            String FinalString = new String(hexChars);
            FinalString = FinalString.substring(0, 8) + "-" + FinalString.substring(8, 12) + "-" + FinalString.substring(12, 16) + "-" +FinalString.substring(16, 20) + "-" + FinalString.substring(20,32);
            return UUID.fromString(FinalString);
        }

        /**
         * Inverse of bytesToUuid: strips the dashes and turns each pair of hex digits into one
         * byte, high digit first, giving 16 bytes. Example: "ab" gives (10 << 4) + 11 = 171,
         * stored as the byte -85.
         */
        public static byte[] UuidToByteArray(UUID uuid) {
            String uuidstring =  uuid.toString().replace("-", "");
            int len = uuidstring.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(uuidstring.charAt(i), 16) << 4) + Character.digit(uuidstring.charAt(i+1), 16));
            }
            return data;
        }

        // Majors and Minors
        public static byte[] integerToByteArray(int Value) {
            // two bytes, high byte first

            byte[] data = new byte[] {
                    (byte)(Value/256),
                    (byte)(Value%256)};
            Log.d("TEST","CONV:: " + data[0]);
            Log.d("TEST","CONV:: " + data[1]);
            // Only the low 16 bits of a non-negative value survive; from 65536 upward the first
            // byte's cast drops the top bits. Example: 1061 gives {4, 37}, since 4*256 + 37 =
            // 1061.
            return data;
        }

        /**
         * Reverses integerToByteArray for two bytes; masking with 0xFF undoes the signed byte.
         * Example: {11, -2} gives 256*11 + 254 = 3070. The array needs at least two elements.
         */
        public static int byteArrayToInteger(byte[] Value) {
            // two bytes, high byte first

            int Multiple = 256*(Value[0] & 0xFF);
            int Result = (Value[1] & 0xFF) + Multiple;

            return Result;
        }

    }

}
