/*
 * Runs the back-seat terminal and keeps the trip state in StaticDeclarations. It binds the meter
 * service and the front-seat service and turns their messages into that state and into screen
 * changes in the fragment container. Meter frames arrive on a service thread and are posted to the
 * main looper: status starts a trip or opens payment, and trip data updates fare and extra.
 * Front-seat JSON of MessageType 2001 replaces the fare, tips, settings and the trip. Card
 * requests go through the reader SDK. A missing reader leads to the reader list, and a stale
 * session is renewed before the pending request resumes. A card read successfully is sent to the
 * front seat as 3009.
 */
package ralleren.bsd.backseat.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ingenico.mpos.sdk.Ingenico;
import com.ingenico.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.ingenico.mpos.sdk.callbacks.ResultCallback;
import com.ingenico.mpos.sdk.callbacks.TransactionCallback;
import com.ingenico.mpos.sdk.constants.ProgressCode;
import com.ingenico.mpos.sdk.constants.ResponseCode;
import com.ingenico.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.ingenico.mpos.sdk.request.CreditSaleTransactionRequest;
import com.ingenico.mpos.sdk.response.TransactionResponse;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.roam.roamreaderunifiedapi.data.Device;

import org.json.JSONObject;

import ralleren.bsd.backseat.BluetoothFragment;
import ralleren.bsd.backseat.BuildConfig;
import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.DispatchClient;
import ralleren.bsd.backseat.classes.IconLink;
import ralleren.bsd.backseat.classes.IngenicoUSbAutoConnectivity;
import ralleren.bsd.backseat.classes.MyExceptionHandler;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.classes.Utils;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.CardTypeFragment;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.TripDetailFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;
import ralleren.bsd.backseat.messages.MessageId;
import ralleren.bsd.backseat.services.BackseatService;
import ralleren.bsd.backseat.services.UsbService;
import ralleren.bsd.backseat.services.UsbServiceConnectionCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The one screen of the app: hosts the screens (fragments) beside the trip detail panel, the swipe
 * overlay, the links to the meter (UsbService) and the front seat (BackseatService), and the card
 * reader (as ingenicoSdk).
 */
public class MainActivity extends AppCompatActivity implements UsbServiceConnectionCallback {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
     * getInstance can return null.
     */
    private static MainActivity mainActivity;

    /**
     * Kept so that frontSeatMessageReceived can change the inquiry and paid rows of the panel
     * directly.
     */
    public TripDetailFragment tripdetailFragment;
    public View swipeOverlay;
    public Button btnSwipeCancel;
    public TextView tvSwipeTitle, tvPaymentAmountLbl, tvPaymentAmountVal;
    public LinearLayout llSwipeScreenPaymentLayout;
    public InputMethodManager inputMethodManager;
    /**
     * Written by locationListener. They stay 0.0 until a last known location or a first fix
     * arrives.
     */
    public double currentLatitude, currentLongitude;
    /** The meter's last status: 0 vacant, 1 hired, 2 time off. */
    public int isMeterON;
    /**
     * Created only when a dispatch URL is saved, otherwise null.
     */
    public DispatchClient icabbi;
    /**
     * Non-null only while BackseatService is bound. sendToFrontSeat drops any message while it is
     * null.
     */
    public Messenger backseatServiceMessenger;
    /**
     * Whatever transaction it is handed to, its done treats the result as the auth complete of a
     * pre-authorised trip.
     */
    public TransactionCallback creditSaleTransactionCallback = new CreditAuthCompleteTransactionCallbackImpl();
    public WaitForCardRemovalCallback waitForCardRemovalCallback = new WaitForCardRemovalCallback();

    /**
     * Set when UsbService connects, null after it disconnects.
     */
    private Messenger usbServiceMessenger;
    /**
     * loadingDialog is shared by every onLoadingStart and onLoadingFinish pair.
     * ingenicoWaitingDialog covers only a reader connection.
     */
    private ProgressDialog loadingDialog, ingenicoWaitingDialog;
    /** Card type of a card-data request that waits for the session renewal. */
    private String pendingCardDataType;
    /** Card type of the last card data sent to the front seat, until its answer comes. */
    private String cardDataRequestType;
    /**
     * Null until location permission is granted, which is why onDestroy checks it before removing
     * updates.
     */
    private LocationManager locationManager;

    public static MainActivity getInstance() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Published first, so code reached from the later steps finds this activity and the
            // global context.
            mainActivity = this;
            StaticDeclarations.GLOBAL_CONTEXT = this;
            StaticDeclarations.ingenicoSdk = this;
            // Read before the bindings below, since BackseatService is bound only when a
            // front-seat address is saved.
            AppConstants.ITC_DIM_ADDRESS = AppSharedPreferences.getSetting(this, AppSharedPreferences.FRONT_SEAT_ADDRESS);
            // Runs before setContentView, so the layout inflates with the strings of the chosen
            // language.
            changeAppLanguage();
            setContentView(R.layout.activity_main);
            swipeOverlay = findViewById(R.id.swipeOverlay);
            btnSwipeCancel = findViewById(R.id.btnSwipeCancel);
            tvSwipeTitle = findViewById(R.id.tvSwipeTitle);
            tvPaymentAmountLbl = findViewById(R.id.tvPaymentAmountLbl);
            tvPaymentAmountVal = findViewById(R.id.tvPaymentAmountVal);
            llSwipeScreenPaymentLayout = findViewById(R.id.llSwipeScreenPaymentLayout);
            btnSwipeCancel.setOnClickListener(v -> cancelCardRequest());

            StaticDeclarations.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The init listener runs later. Only on success does it set the speech language to the
            // locale chosen above.
            StaticFunctions.textToSpeech = new TextToSpeech(getApplicationContext(), status -> {
                if (status == TextToSpeech.SUCCESS) {
                    StaticFunctions.textToSpeech.setLanguage(getResources().getConfiguration().locale);
                }
            });
            // From here on, every uncaught exception in the process goes to MyExceptionHandler.
            Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
            // A restart that carries the crash extra writes its crashReason to the log file.
            if (getIntent().getBooleanExtra("crash", false)) {
                StaticFunctions.WriteinLogFile("MainActivity", "Restarted after a crash: " + getIntent().getStringExtra("crashReason") + "\n");
            }
            setSystemUIEnabled(false);
            startLocationUpdates();

            // A trip object exists before the trip detail panel is attached and first reads it.
            if (StaticDeclarations.tripData == null) {
                StaticDeclarations.tripData = new TripData();
            }
            tripdetailFragment = TripDetailFragment.getInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.trip_detail_container, tripdetailFragment).commitAllowingStateLoss();

            if (BuildConfig.Allow_USB_Support) {
                bindService(new Intent(this, UsbService.class), usbConnection, Context.BIND_AUTO_CREATE);
            }
            if (AppConstants.ITC_DIM_ADDRESS != null) {
                bindService(new Intent(this, BackseatService.class), backseatConnection, Context.BIND_AUTO_CREATE);
            }
            String dispatchUrl = AppSharedPreferences.getSetting(this, AppSharedPreferences.DISPATCH_URL);
            if (dispatchUrl != null) {
                icabbi = new DispatchClient(dispatchUrl);
            }

            // readerStatusHandler receives connect, disconnect and error events from here until
            // onDestroy unregisters it.
            Ingenico.getInstance().device().registerConnectionStatusUpdates(readerStatusHandler);
            new IngenicoUSbAutoConnectivity();
            // Home is the first screen shown.
            showFragment(HomeFragment.TAG);
        } catch (Exception e) {
            String error = "[Exception in MainActivity:onCreate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", error + "\n");
            Log.d("Backseat", error);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The handler is unregistered first, so no reader event reaches this activity while it
            // is being torn down.
            Ingenico.getInstance().device().unregisterConnectionStatusUpdates(readerStatusHandler);
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
            // Only when the meter service is connected: 2222 with this activity goes out before
            // the unbind.
            if (usbServiceMessenger != null) {
                sendToUsbService(2222, this);
                unbindService(usbConnection);
            }
            if (backseatServiceMessenger != null) {
                // unbindService does not call onServiceDisconnected, so the messenger is cleared
                // here by hand.
                unbindService(backseatConnection);
                backseatServiceMessenger = null;
            }
            // A newer instance that has already set the static field keeps it.
            if (mainActivity == this) {
                mainActivity = null;
            }
        } catch (Exception e) {
            String error = "[Exception in MainActivity:onDestroy] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", error + "\n");
        }
        // Kept outside the try, so the platform teardown runs even when cleanup throws.
        super.onDestroy();
    }

    /** Closes this activity, first taking out its screens so that a new one can show them. */
    public void killMainActivity() {
        try {
            // The fragments come from shared getInstance singletons. commitNow removes them all
            // before finish, so another activity can add the same instances.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                transaction.remove(fragment);
            }
            transaction.commitNowAllowingStateLoss();
            finish();
        } catch (Exception e) {
            String error = "[Exception in MainActivity:killMainActivity] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", error + "\n");
        }
    }

    /** Shows the screen of the given TAG (the home screen for any other) and marks it in view. */
    public void showFragment(String tag) {
        try {
            Fragment fragment;
            if (tag.equals(CardTypeFragment.TAG)) {
                fragment = CardTypeFragment.getInstance();
            } else if (tag.equals(TripPaymentFragment.TAG)) {
                fragment = TripPaymentFragment.getInstance();
            } else if (tag.equals(BluetoothFragment.TAG)) {
                fragment = BluetoothFragment.getInstance();
            } else {
                // An unknown tag is rewritten to the home tag, so fragmentInView only ever holds a
                // tag that has a screen.
                tag = HomeFragment.TAG;
                fragment = HomeFragment.getInstance();
            }
            // Set before the asynchronous commit, so callers see the new screen name as soon as
            // this method returns.
            StaticDeclarations.fragmentInView = tag;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (fragment.isAdded()) {
                // Shown again: its view is made anew so that it resumes with the current trip.
                transaction.detach(fragment).attach(fragment);
            } else {
                // First showing: it replaces whatever the container holds and is tagged for
                // lookup.
                transaction.replace(R.id.fragment_container, fragment, tag);
            }
            // AllowingStateLoss lets calls from service and reader callbacks go through after
            // state is saved. The change is then not restored if the activity is recreated.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            String error = "[Exception in MainActivity:showFragment] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", error + "\n");
        }
    }

    /** Applies the language of the settings, English when unset. */
    public void changeAppLanguage() {
        try {
            String language = AppSharedPreferences.getSetting(this, AppSharedPreferences.LANGUAGE);
            // A saved "fr" gives locale fr, and nothing saved gives en.
            Locale locale = new Locale(language != null ? language : "en");
            // The JVM default changes too, so formatting without an explicit locale follows the
            // app language.
            Locale.setDefault(locale);
            Configuration configuration = getResources().getConfiguration();
            configuration.setLocale(locale);
            // Only views inflated after this point get the new language's strings.
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        } catch (Exception e) {
            String error = "[Exception in MainActivity:changeAppLanguage] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", error + "\n");
        }
    }

    /** Enabled: the system bars show; disabled: the screen is full, as a back-seat kiosk. */
    public void setSystemUIEnabled(final boolean enabled) {
        // Posted to the UI thread, so callers on any thread can use it.
        runOnUiThread(() -> {
            if (enabled) {
                StaticFunctions.showSystemBar(this);
            } else {
                // With IMMERSIVE_STICKY, a swipe shows the bars briefly and then they hide again
                // on their own.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    public void showCustomToast(String text, int duration, boolean speak) {
        // Any negative duration means LENGTH_LONG; the callers in this class pass -1.
        StaticFunctions.showCustomToast(this, text, duration < 0 ? Toast.LENGTH_LONG : duration);
        if (speak) {
            StaticFunctions.normalTextToSpeech(text);
        }
    }

    private void startLocationUpdates() {
        try {
            // Without fine location it asks for both location permissions under request code 1 and
            // stops here. onRequestPermissionsResult calls back in once the permission is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                return;
            }
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Seeds the coordinates at once from the last GPS fix, if there is one, instead of
            // waiting for the first update.
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                locationListener.onLocationChanged(last);
            }
            // Updates come at most every 10000 ms and only after at least 10 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 10f, locationListener);
        } catch (Exception e) {
            String error = "[Exception in MainActivity:startLocationUpdates] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", error + "\n");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request whose first result is granted restarts the updates; requestCode is not
        // checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    //region [ Meter (UsbService) ]

    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The messenger is set first, so the two messages below have a target: 1111 carries
            // this activity, then 1001 carries nothing.
            usbServiceMessenger = new Messenger(service);
            sendToUsbService(1111, MainActivity.this);
            sendToUsbService(1001, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            usbServiceMessenger = null;
        }
    };

    /**
     * When no service is bound the send fails inside the try, and the failure is only logged.
     */
    private void sendToUsbService(int what, Object obj) {
        try {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            usbServiceMessenger.send(msg);
        } catch (Exception e) {
            String error = "[Exception in MainActivity:sendToUsbService] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", error + "\n");
        }
    }

    /** Called by UsbService from its read thread with each whole frame: STX, id, payload, ETX. */
    @Override
    public void meterMessageReceived(final byte[] message) {
        // Handed to the main looper because handling the frame changes views and fragments, which
        // must be done on the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> handleMeterMessage(message));
    }

    private void handleMeterMessage(byte[] message) {
        try {
            // message[1] is the id byte that follows STX.
            MessageId messageId = MessageId.getMessageId(message[1]);
            // Drops STX and the id at the front and ETX at the end. A 6-byte frame gives 3 bytes
            // from index 2, which are then trimmed.
            String payload = new String(message, 2, message.length - 3, StandardCharsets.US_ASCII).trim();
            if (messageId == MessageId.METER_STATUS) {
                // A non-numeric status throws; the exception is logged and isMeterON keeps its old
                // value.
                int status = Integer.parseInt(payload);
                // Only a step from 0 to 1 starts a trip. 0 then 1 resets everything, while 2 then
                // 1 carries on with the same trip.
                if (status == 1 && isMeterON == 0) {
                    startNewTrip();
                }
                // Stored after the check above, so that check compares against the previous
                // status.
                isMeterON = status;
                if (status == 2) {
                    showFragment(TripPaymentFragment.TAG);
                }
            } else if (messageId == MessageId.METER_TRIP_DATA) {
                // Read as fare,extra. "12.50,1.25" sets the fare text 12.50 and extra 1.25.
                // "12.50" alone, or an extra that does not parse, sets extra 0.00.
                String[] values = payload.split(",");
                StaticDeclarations.FARE_UPDATE = values[0].trim();
                if (StaticDeclarations.tripData == null) {
                    StaticDeclarations.tripData = new TripData();
                }
                StaticDeclarations.tripData.setCurrentExtra(values.length > 1 ? Utils.tryParseDouble(values[1], 0.00) : 0.00);
                TripDetailFragment.getInstance().updateTripDetail();
            }
        } catch (Exception e) {
            String error = "[Exception in MainActivity:handleMeterMessage] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", error + "\n");
        }
    }

    /**
     * Resets the fare text and every per-trip amount, saves the empty trip to preferences,
     * refreshes the panel and shows home.
     */
    private void startNewTrip() {
        StaticDeclarations.tripData = new TripData();
        StaticDeclarations.FARE_UPDATE = "";
        StaticDeclarations.DISCOUNT = 0;
        StaticDeclarations.PAID_AMOUNT = 0;
        StaticDeclarations.TIP = 0;
        StaticDeclarations.AMOUNT_TO_CHARGE = 0;
        AppSharedPreferences.saveTripData(this, StaticDeclarations.tripData);
        TripDetailFragment.getInstance().updateTripDetail();
        showFragment(HomeFragment.TAG);
    }

    //endregion

    //region [ Front seat (BackseatService) ]

    private final ServiceConnection backseatConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            backseatServiceMessenger = new Messenger(service);
            // A status that a failed download could not send goes out once the link is up.
            if (StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE) {
                // The flag is cleared before the send, so the held-back status goes out only once.
                StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE = false;
                pimStatusUpdate();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            backseatServiceMessenger = null;
        }
    };

    /** Sends a message to the front seat: JSON with its MessageType, the same number in msg.what. */
    private void sendToFrontSeat(int messageType, JSONObject jsonData) {
        // MessageType is written into the caller's JSON even when the message is then dropped.
        // Without a bound service, nothing is sent or queued.
        try {
            jsonData.put("MessageType", messageType);
            if (backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = messageType;
                msg.obj = jsonData.toString();
                backseatServiceMessenger.send(msg);
            }
        } catch (Exception e) {
            String error = "[Exception in MainActivity:sendToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", error + "\n");
        }
    }

    public void sendShutDownCallToFrontSeat() {
        // 3008 carries no field besides MessageType.
        sendToFrontSeat(3008, new JSONObject());
    }

    public void pimStatusUpdate() {
        try {
            // Sends the current statusMsg text as 3007.
            sendToFrontSeat(3007, new JSONObject().put("status", BackSeatStatus.statusMsg));
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:pimStatusUpdate] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /**
     * All fields go out as given. transactionID is taken from StaticDeclarations at call time, and
     * the whole message is sent as 3006.
     */
    public void performPaymentReq(String cardType, String paymentType, String cardNumber, String approvalCode, double amount, String gateway, String transactionType) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("cardType", cardType);
            jsonData.put("paymentType", paymentType);
            jsonData.put("cardNumber", cardNumber);
            jsonData.put("approvalCode", approvalCode);
            jsonData.put("amount", amount);
            jsonData.put("gateway", gateway);
            jsonData.put("transactionType", transactionType);
            jsonData.put("transactionID", StaticDeclarations.transactionID);
            sendToFrontSeat(3006, jsonData);
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:performPaymentReq] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /**
     * A line from the front seat. MessageType 2001 may carry tripData, fare, discount, tip1..3,
     * iconLinks, accessibilityMode and allowCheckBalance; each key present replaces its value. A
     * trip that answers a card-data request with a card balance shows the balance and arms the
     * payment screen's prepaid request; any other trip opens the payment screen. A line that does
     * not parse changes nothing.
     */
    public void frontSeatMessageReceived(String line) {
        try {
            JSONObject json = new JSONObject(line);
            // Any other MessageType, or a missing one (optInt then gives 0), is logged and
            // ignored.
            if (json.optInt("MessageType") != 2001) {
                StaticFunctions.WriteinLogFile("MainActivity", "Front seat message not handled: " + line + "\n");
                return;
            }
            Gson gson = new Gson();
            // Every value is read into locals before any global changes. A key of the wrong type
            // throws here, so nothing is half applied.
            String fare = json.has("fare") ? json.getString("fare") : StaticDeclarations.FARE_UPDATE;
            double discount = json.has("discount") ? json.getDouble("discount") : StaticDeclarations.DISCOUNT;
            String tip1 = json.has("tip1") ? json.getString("tip1") : StaticDeclarations.tip1;
            String tip2 = json.has("tip2") ? json.getString("tip2") : StaticDeclarations.tip2;
            String tip3 = json.has("tip3") ? json.getString("tip3") : StaticDeclarations.tip3;
            boolean accessibilityMode = json.has("accessibilityMode") ? json.getBoolean("accessibilityMode") : StaticDeclarations.IS_ACCESSIBILITY_MODE;
            boolean allowCheckBalance = json.has("allowCheckBalance") ? json.getBoolean("allowCheckBalance") : StaticDeclarations.ALLOW_CHECK_BALANCE;
            // Present iconLinks are parsed with Gson into IconLink objects. Absent, the home
            // screen keeps its list.
            ArrayList<IconLink> iconLinks = json.has("iconLinks")
                    ? gson.fromJson(json.getJSONArray("iconLinks").toString(), new TypeToken<ArrayList<IconLink>>() {}.getType())
                    : HomeFragment.getInstance().iconLinks;
            // Without tripData the trip stays as it is, and only the panel is refreshed below.
            TripData trip = json.has("tripData") ? gson.fromJson(json.getJSONObject("tripData").toString(), TripData.class) : null;

            StaticDeclarations.FARE_UPDATE = fare;
            StaticDeclarations.DISCOUNT = discount;
            StaticDeclarations.tip1 = tip1;
            StaticDeclarations.tip2 = tip2;
            StaticDeclarations.tip3 = tip3;
            StaticDeclarations.IS_ACCESSIBILITY_MODE = accessibilityMode;
            StaticDeclarations.ALLOW_CHECK_BALANCE = allowCheckBalance;
            HomeFragment.getInstance().iconLinks = iconLinks;
            if (trip == null) {
                TripDetailFragment.getInstance().updateTripDetail();
                return;
            }
            // The new trip also supplies the paid amount and the tip, and it is saved to
            // preferences.
            StaticDeclarations.tripData = trip;
            StaticDeclarations.PAID_AMOUNT = trip.getPaidAmount();
            StaticDeclarations.TIP = trip.getCurrentTip();
            AppSharedPreferences.saveTripData(this, trip);
            // A balance answer needs both a card read in flight and a positive balance. After a
            // "Prepaid" read, balance 25.00 shows the balance and stays on home; balance 0 opens
            // the payment screen.
            boolean isBalanceAnswer = cardDataRequestType != null && trip.getCardBalance() > 0;
            if (isBalanceAnswer) {
                StaticDeclarations.InQuirySuccessCardType = cardDataRequestType;
                tripdetailFragment.tvTripDetailInquiryResponse.setText(cardDataRequestType + " balance: " + StaticFunctions.formatCurrency(trip.getCardBalance()));
                tripdetailFragment.tvTripDetailInquiryResponse.setVisibility(View.VISIBLE);
                // INVISIBLE hides the paid and balance-due rows but keeps their space, so the
                // panel layout does not shift.
                for (View row : new View[]{tripdetailFragment.tvTripDetailAmountPaidLbl, tripdetailFragment.tvTripDetailAmountPaidVal,
                        tripdetailFragment.tvTripDetailBalDueLbl, tripdetailFragment.tvTripDetailBalDueVal}) {
                    row.setVisibility(View.INVISIBLE);
                }
                TripPaymentFragment.getInstance().isAutoPrePaidCardRequest = true;
            }
            // Cleared after every trip, so only the first trip after a card read can count as a
            // balance answer.
            cardDataRequestType = null;
            TripDetailFragment.getInstance().updateTripDetail();
            showFragment(isBalanceAnswer ? HomeFragment.TAG : TripPaymentFragment.TAG);
        } catch (Exception e) {
            String error = "[Exception in MainActivity:frontSeatMessageReceived] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", error + "\n");
        }
    }

    //endregion

    //region [ Card reader ]

    private final DeviceStatusHandler readerStatusHandler = new DeviceStatusHandler() {
        @Override
        public void onConnected() {
            try {
                Device device = Ingenico.getInstance().device().getConnectedDevice();
                StaticDeclarations.IS_INGENICO_CONNECTED = true;
                // False when no device is reported. Device info is saved only when a device is
                // present.
                StaticDeclarations.IS_DEVICE_TYPE_450 = device != null && device.getDeviceType() == DeviceType.RP450c;
                if (device != null) {
                    AppSharedPreferences.saveBluetoothDeviceInfo(MainActivity.this, device);
                }
                ingenicoWaitingDialogFinish();
                BackSeatStatus.statusMsg = "Card reader connected";
                // Each connection sets the reader up again without renewing the session.
                setupReader(false);
                // Only the reader list is left once connected; any other screen stays.
                if (StaticDeclarations.fragmentInView.equalsIgnoreCase(BluetoothFragment.TAG)) {
                    showFragment(HomeFragment.TAG);
                }
            } catch (Exception e) {
                StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:readerStatusHandler:onConnected] \n[" + e.getLocalizedMessage() + "]\n");
            }
        }

        @Override
        public void onDisconnected() {
            readerLost("Card reader disconnected");
        }

        @Override
        public void onError(String message) {
            readerLost("Card reader error: " + message);
        }
    };

    private void readerLost(String status) {
        // Both flags are cleared, so the next card-data request goes back through
        // ingenicoConnectionOrLoginIssue.
        StaticDeclarations.IS_INGENICO_CONNECTED = false;
        StaticDeclarations.IS_SWIPER_SETUP_COMPLETED = false;
        ingenicoWaitingDialogFinish();
        BackSeatStatus.statusMsg = status;
        StaticFunctions.WriteinLogFile("MainActivity", status + "\n");
    }

    /** Connects the chosen reader; the connection status handler takes it from there. */
    public void onDeviceSelected(Device device) {
        try {
            // Closes a dialog left by an earlier attempt before opening a new, cancelable one.
            // onConnected or readerLost closes it.
            ingenicoWaitingDialogFinish();
            ingenicoWaitingDialog = ProgressDialog.show(this, "", "Connecting to " + device.getName(), true, true);
            Ingenico.getInstance().device().select(device);
            Ingenico.getInstance().device().initialize(getApplicationContext());
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:onDeviceSelected] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /** Sets the reader up, then checks its battery; with renewSession the session is renewed after. */
    private void setupReader(final boolean renewSession) {
        // isDeviceSetupCall is true only while setup runs. The callback clears it first, whatever
        // the result.
        StaticDeclarations.isDeviceSetupCall = true;
        Ingenico.getInstance().device().setup((code, result) -> {
            StaticDeclarations.isDeviceSetupCall = false;
            // IS_SWIPER_SETUP_COMPLETED follows this result, so a failed setup also clears it.
            StaticDeclarations.IS_SWIPER_SETUP_COMPLETED = code == ResponseCode.SUCCESS;
            if (code != ResponseCode.SUCCESS) {
                showCustomToast("Card reader set-up failed: " + getResponseCodeString(code), -1, false);
                return;
            }
            StaticDeclarations.isBatteryCheckCall = true;
            Ingenico.getInstance().device().getBatteryLevel((batteryCode, level) -> {
                StaticDeclarations.isBatteryCheckCall = false;
                // A level that does not parse counts as 100, so no warning appears. "15" warns;
                // "20" does not.
                if (batteryCode == ResponseCode.SUCCESS && Utils.tryParseDouble(level, 100) < 20) {
                    showCustomToast("Card reader battery low: " + level + "%", -1, false);
                }
            });
            // Renewal starts right after the battery request without waiting for its answer, and
            // only after a successful setup.
            if (renewSession) {
                maintainIngenicoSession();
            }
        });
    }

    public boolean isPaired(Device device) {
        return Ingenico.getInstance().device().isPaired(device);
    }

    /** A Bluetooth RP450c pairs through the audio jack: it is connected there, then paired. */
    public void onPairButtonClicked() {
        try {
            showCustomToast("Connect the card reader to the audio jack to pair it", -1, true);
            // A one-off handler that unregisters itself on the first connect or error, so later
            // reader events do not pair again.
            Ingenico.getInstance().device().registerConnectionStatusUpdates(new DeviceStatusHandler() {
                @Override
                public void onConnected() {
                    Ingenico.getInstance().device().unregisterConnectionStatusUpdates(this);
                    pairWithDevice();
                }

                @Override
                public void onDisconnected() {
                    // A disconnect is handled as an error with an empty message.
                    onError("");
                }

                @Override
                public void onError(String message) {
                    Ingenico.getInstance().device().unregisterConnectionStatusUpdates(this);
                    showCustomToast("Could not detect the card reader on the audio jack", -1, true);
                }
            });
            // Initialising makes the reader connect, which fires the handler above.
            Ingenico.getInstance().device().initialize(getApplicationContext());
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:onPairButtonClicked] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /** Pairs the reader connected on the audio jack. */
    public void pairWithDevice() {
        onLoadingStart("Pairing card reader...", true);
        Ingenico.getInstance().device().requestPairing((code, identifier) -> {
            // The loading dialog closes in the callback whatever the outcome.
            onLoadingFinish();
            if (code == ResponseCode.SUCCESS) {
                showCustomToast("Card reader paired", -1, true);
            } else {
                showCustomToast("Pairing failed: " + getResponseCodeString(code), -1, true);
            }
        });
    }

    /** Not connected: says so and shows the reader list; connected but not set up: sets it up and renews the session. */
    public void ingenicoConnectionOrLoginIssue() {
        try {
            // Closes any loading dialog left by the step that failed.
            onLoadingFinish();
            if (!StaticDeclarations.IS_INGENICO_CONNECTED) {
                // Drops any card request in progress, so nothing waits on a reader that is absent.
                StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                swipeOverlay.setVisibility(View.GONE);
                showCustomToast("Card reader not connected", -1, true);
                showFragment(BluetoothFragment.TAG);
            } else {
                // After a successful setup, setupReader(true) renews the session, and the renewal
                // resumes the pending request.
                setupReader(true);
            }
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:ingenicoConnectionOrLoginIssue] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /**
     * Renews the reader session, then resumes the pending request: card data, the auth complete
     * of a pre-authorised trip, or else the card sale.
     */
    public void maintainIngenicoSession() {
        try {
            onLoadingStart("Please wait", true);
            Ingenico.getInstance().user().renewSession((code, session) -> {
                onLoadingFinish();
                // A failure marks the session stale, so the next card-data request tries the
                // renewal again.
                if (code != ResponseCode.SUCCESS) {
                    StaticDeclarations.isSessionRenewed = false;
                    showCustomToast("Session renewal failed: " + getResponseCodeString(code), -1, true);
                    return;
                }
                StaticDeclarations.isSessionRenewed = true;
                // Pending card data comes before any payment. It is cleared once
                // decryptedTrackDataRequest goes ahead.
                if (pendingCardDataType != null) {
                    decryptedTrackDataRequest(pendingCardDataType);
                } else if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTripPayStatus().equals("1")
                        && !StaticDeclarations.tripData.getCachedTransactionId().isEmpty()) {
                    // Pay status "1" together with a cached transaction id takes the auth-complete
                    // path.
                    TripPaymentFragment.getInstance().postAuthRequest();
                } else {
                    // Every other case goes to the card sale.
                    TripPaymentFragment.getInstance().payWithCard();
                }
            });
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:maintainIngenicoSession] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /** Reads the presented card and sends its data, the card type and the passenger count to the front seat (3009). */
    public void decryptedTrackDataRequest(final String cardType) {
        try {
            if (!StaticDeclarations.IS_INGENICO_CONNECTED) {
                // With no reader, no session renewal is tried; the reader list is shown instead.
                ingenicoConnectionOrLoginIssue();
                return;
            }
            if (!StaticDeclarations.isSessionRenewed) {
                // The card type waits here while the session renews. The renewal then calls this
                // method again with that type.
                pendingCardDataType = cardType;
                maintainIngenicoSession();
                return;
            }
            // Cleared before reading, so a later renewal does not replay this request.
            pendingCardDataType = null;
            tvSwipeTitle.setText(R.string.swipe_card);
            // The swipe overlay is shown without the amount rows, since this is a card read and
            // not a payment.
            llSwipeScreenPaymentLayout.setVisibility(View.GONE);
            swipeOverlay.setVisibility(View.VISIBLE);
            StaticFunctions.normalTextToSpeech(getString(R.string.swipe_card));
            Ingenico.getInstance().device().readCardData((code, cardData) -> {
                // The overlay closes and the prepaid flag drops, whatever the result.
                swipeOverlay.setVisibility(View.GONE);
                StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                if (code != ResponseCode.SUCCESS) {
                    showCustomToast(getResponseCodeString(code), -1, true);
                    return;
                }
                try {
                    // Set only on a successful read. frontSeatMessageReceived uses it to recognise
                    // the balance answer.
                    cardDataRequestType = cardType;
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("cardType", cardType);
                    jsonData.put("passengerCount", StaticDeclarations.passengerCount);
                    jsonData.put("cardData", cardData);
                    sendToFrontSeat(3009, jsonData);
                    BackSeatStatus.statusMsg = cardType + " card read";
                } catch (Exception e) {
                    StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:decryptedTrackDataRequest] \n[" + e.getLocalizedMessage() + "]\n");
                }
            });
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:decryptedTrackDataRequest] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /** The swipe overlay's Cancel: drops the card request. */
    private void cancelCardRequest() {
        StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
        StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
        StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
        // Cleared, so a renewal still in flight does not start a card read.
        pendingCardDataType = null;
        swipeOverlay.setVisibility(View.GONE);
        onLoadingFinish();
        BackSeatStatus.statusMsg = "Card request cancelled";
    }

    public void clearPendingTransactions() {
        Ingenico.getInstance().payment().clearPendingTransactions();
    }

    public CreditSaleTransactionRequest getCardSaleTransactionRequest(String currencyCode, int amount, int subtotal, int tax, String note, int tip) {
        // The request is built from the arguments as given; no amount is converted here.
        return new CreditSaleTransactionRequest(currencyCode, amount, subtotal, tax, note, tip);
    }

    public CreditAuthCompleteTransactionRequest getCreditAuthCompleteTransactionRequest(String transactionId, String longitude, String latitude, int amount, int subtotal, int tip, int tax) {
        return new CreditAuthCompleteTransactionRequest(transactionId, longitude, latitude, amount, subtotal, tip, tax);
    }

    public String getResponseCodeString(int responseCode) {
        switch (responseCode) {
            case ResponseCode.SUCCESS:
                return "Approved";
            case ResponseCode.NO_CARD:
                return "No card was read";
            case ResponseCode.DECLINED:
                return "Card declined";
            case ResponseCode.DEVICE_NOT_CONNECTED:
                return "Card reader not connected";
            case ResponseCode.INVALID_TRANSACTION:
                return "Transaction not found";
            case ResponseCode.SESSION_EXPIRED:
                return "Session expired";
            default:
                // Any code not listed comes back as "Error " followed by its number.
                return "Error " + responseCode;
        }
    }

    public String getProgressMessage(int progressCode) {
        switch (progressCode) {
            case ProgressCode.WAITING_FOR_CARD:
                return "Waiting for card";
            case ProgressCode.CARD_INSERTED:
                return "Card inserted";
            case ProgressCode.CARD_SWIPED:
                return "Card swiped";
            case ProgressCode.CARD_TAPPED:
                return "Card tapped";
            case ProgressCode.ONLINE_PROCESSING:
                return "Processing";
            case ProgressCode.REMOVE_CARD:
                return "Please remove card";
            case ProgressCode.CARD_REMOVED:
                return "Card removed";
            case ProgressCode.CARD_READ_FAILED:
                return "Card read failed";
            case ProgressCode.TRANSACTION_APPROVED:
                return "Approved";
            default:
                // Any other progress code reads "Please wait".
                return "Please wait";
        }
    }

    public void onLoadingStart(String text, boolean indeterminate) {
        try {
            // A dialog that is already showing is reused and only its text changes, so
            // indeterminate applies only to a new one. The user cannot cancel it, so each start
            // needs an onLoadingFinish.
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setCancelable(false);
                loadingDialog.setIndeterminate(indeterminate);
                loadingDialog.setMessage(text);
                loadingDialog.show();
            } else {
                loadingDialog.setMessage(text);
            }
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:onLoadingStart] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    public void onLoadingFinish() {
        // Does nothing when no dialog is showing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void ingenicoWaitingDialogFinish() {
        if (ingenicoWaitingDialog != null && ingenicoWaitingDialog.isShowing()) {
            ingenicoWaitingDialog.dismiss();
        }
    }

    /** Result of the auth complete of a pre-authorised trip. */
    private class CreditAuthCompleteTransactionCallbackImpl implements TransactionCallback {
        @Override
        public void updateProgress(Integer progress, String message) {
            // Each progress step replaces the text of the single loading dialog.
            onLoadingStart(getProgressMessage(progress), true);
        }

        @Override
        public void applicationSelection(List<ApplicationIdentifier> list, ApplicationSelectionCallback callback) {
        }

        @Override
        public void done(Integer responseCode, TransactionResponse response) {
            try {
                onLoadingFinish();
                // The credit request ends and the overlay closes, whatever the result.
                StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                swipeOverlay.setVisibility(View.GONE);
                TripPaymentFragment tripPaymentFragment = TripPaymentFragment.getInstance();
                if (responseCode == ResponseCode.SUCCESS && response != null) {
                    StaticDeclarations.transactionID = response.getTransactionId();
                    // The authorised amount is in cents, so 1250 gives 12.50.
                    StaticDeclarations.AMOUNT_PAID_WITH_CARD = response.getAuthorizedAmount() / 100.0;
                    // Rounded to cents: paid 10.00 plus 12.50 gives 22.50, and double noise such
                    // as 22.4999999 rounds back to 22.50.
                    StaticDeclarations.PAID_AMOUNT = Math.round((StaticDeclarations.PAID_AMOUNT + StaticDeclarations.AMOUNT_PAID_WITH_CARD) * 100) / 100.0;
                    // Status "2" after success means maintainIngenicoSession no longer picks the
                    // auth-complete path, which needs "1".
                    StaticDeclarations.tripData.setTripPayStatus("2");
                    StaticDeclarations.tripData.setAuthCode(response.getAuthCode());
                    tripPaymentFragment.setPaymentAmount();
                    // Full payment is reported when the new paid amount reaches the total fare.
                    tripPaymentFragment.sendPaymentProcessingToFrontSeat(true, StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE,
                            StaticDeclarations.tripData.getCardBalance(), StaticDeclarations.AMOUNT_PAID_WITH_CARD, StaticDeclarations.DUE_AMOUNT,
                            StaticDeclarations.tripData.getCardNumber(), StaticDeclarations.tripData.getCardExpiry(), StaticDeclarations.tripData.getPaymentMethod(),
                            StaticDeclarations.tripData.getCardType(), StaticDeclarations.transactionID, response.getAuthCode(), "Success");
                    // Pending transactions are cleared only after a success.
                    clearPendingTransactions();
                    tripPaymentFragment.showPaymentReceipt(StaticDeclarations.tripData.getConfirmationNumber(), "");
                } else {
                    BackSeatStatus.statusMsg = "Auth Complete Failed";
                    // With no response, the dialog gets an empty auth code and "0" as the amount.
                    tripPaymentFragment.ingenicoResponseDialog("Auth Complete Failed", getResponseCodeString(responseCode),
                            response != null ? response.getAuthCode() : "", response != null ? String.valueOf(response.getAuthorizedAmount() / 100.0) : "0", "Paid Amount:");
                }
            } catch (Exception e) {
                StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:CreditAuthCompleteTransactionCallbackImpl:done] \n[" + e.getLocalizedMessage() + "]\n");
            }
        }
    }

    /** Waits for a chip card to be taken out after its transaction. */
    public class WaitForCardRemovalCallback implements ResultCallback {
        /**
         * Kept from setWaitForCardRemovalResponse until done logs it.
         */
        private int saleResponseCode;

        public void setWaitForCardRemovalResponse(int responseCode, TransactionResponse response) {
            saleResponseCode = responseCode;
            // The dialog stays until done runs after the card is taken out.
            onLoadingStart("Please remove card", true);
        }

        @Override
        public void done(Integer responseCode, String result) {
            // Closes the remove-card dialog and logs the code of the transaction that came before
            // it.
            onLoadingFinish();
            StaticFunctions.WriteinLogFile("MainActivity", "Card removed after a transaction with response " + saleResponseCode + "\n");
        }
    }

    //endregion
}
