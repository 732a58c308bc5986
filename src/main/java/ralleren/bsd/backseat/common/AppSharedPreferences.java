package ralleren.bsd.backseat.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.roam.roamreaderunifiedapi.data.Device;

import ralleren.bsd.backseat.classes.TripData;

/** The app's saved state and its settings (front-seat address, dispatch URL, language). */
public class AppSharedPreferences {
    private static final String PREFERENCES = "backseat";
    public static final String FRONT_SEAT_ADDRESS = "frontSeatAddress";
    public static final String DISPATCH_URL = "dispatchUrl";
    public static final String LANGUAGE = "language";
    private static final String TRIP_DATA = "tripData";
    private static final String READER = "reader";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** A setting, or null when it is unset or empty. */
    public static String getSetting(Context context, String key) {
        String value = preferences(context).getString(key, "");
        return value.trim().isEmpty() ? null : value.trim();
    }

    public static void saveTripData(Context context, TripData tripData) {
        preferences(context).edit().putString(TRIP_DATA, new Gson().toJson(tripData)).apply();
    }

    public static void saveBluetoothDeviceInfo(Context context, Device device) {
        preferences(context).edit().putString(READER, new Gson().toJson(device)).apply();
    }

    /** The reader saved when one last connected, or null. */
    public static Device getBluetoothDeviceInfo(Context context) {
        return new Gson().fromJson(preferences(context).getString(READER, ""), Device.class);
    }
}
