/*
 * Process-wide static fields that the screens, services and reader callbacks read and write
 * directly. They carry the current trip, the fare figures, payment flags and device state between
 * components. Values last until something overwrites them, so a later trip sees whatever an
 * earlier one left.
 */
package ralleren.bsd.backseat.common;

import android.content.Context;
import android.media.AudioManager;

import com.roam.roamreaderunifiedapi.data.Device;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.TripData;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * State shared by the screens, the services and the reader callbacks.
 */
public class StaticDeclarations {
    public static Context GLOBAL_CONTEXT;
    /**
     * Typed as MainActivity despite its name.
     */
    public static MainActivity ingenicoSdk;
    public static AudioManager audioManager;

    public static TripData tripData;
    public static TripData oldTripData;

    /**
     * CURRENCY_SYMBOL prefixes amounts in formatCurrency and on the receipt. currencyFormat is a
     * separate US formatter, so changing the symbol does not change its output.
     */
    public static String CURRENCY_SYMBOL = "$";
    public static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
    /**
     * Tip presets are display strings with the percent sign included, e.g. "15%".
     */
    public static String tip1 = "15%";
    public static String tip2 = "20%";
    public static String tip3 = "25%";
    public static boolean CalculateTipByFareOnly;

    public static String FARE_UPDATE = "";
    /**
     * Fare figures are doubles that start at 0.
     */
    public static double DISCOUNT;
    public static double TIP;
    public static double TOTAL_FARE;
    public static double PAID_AMOUNT;
    public static double DUE_AMOUNT;
    public static double AMOUNT_TO_CHARGE;
    public static double AMOUNT_PAID_WITH_CARD;
    public static double BALANCE_DUE_FOR_ICABBI;
    public static boolean isUserSelectedTip;

    /**
     * Text state starts empty rather than null.
     */
    public static String fragmentInView = "";
    public static String cardType = "";
    public static String selectedPaymentMethod = "";
    public static String transactionID = "";
    public static String InQuirySuccessCardType = "";
    public static String PREPAID_CARD_SALE_ICON_LINK = "";
    public static String passengerCount = "";
    public static String emailVal = "";

    /**
     * Flags start false until set.
     */
    public static boolean IS_ACCESSIBILITY_MODE;
    public static boolean IS_CREDIT_CARD_REQUEST;
    public static boolean IS_PREPAID_CARD_REQUEST;
    public static boolean IS_SWIPE_CALL_IN_PROGRESS;
    public static boolean IS_INGENICO_CONNECTED;
    public static boolean IS_SWIPER_SETUP_COMPLETED;
    public static boolean IS_DEVICE_TYPE_450;
    public static boolean isSessionRenewed;
    public static boolean isBatteryCheckCall;
    public static boolean isDeviceSetupCall;
    public static boolean IS_STATUS_UPDATE_CALL_ON_CREATE;
    public static boolean ALLOW_CHECK_BALANCE;
    public static boolean PUT_DEVICE_IN_LOCK_MODE;

    /**
     * Starts as an empty list, never null, so it can be iterated before any reader is found.
     */
    public static ArrayList<Device> allIngenicoDevices = new ArrayList<>();
}
