/*
 * Shows the home screen layout and keeps one shared instance of itself. On resume, it points
 * StaticDeclarations.GLOBAL_CONTEXT at its hosting activity, but only when
 * StaticDeclarations.fragmentInView names this screen. Failures are logged, not thrown.
 */
package ralleren.bsd.backseat.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.IconLink;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.ArrayList;

/** The screen shown between payments. */
public class HomeFragment extends Fragment {
    /**
     * This value is matched case-insensitively against StaticDeclarations.fragmentInView, so it
     * both names the screen and decides whether onResume takes over the global context.
     */
    public static final String TAG = "Home Screen";
    private static HomeFragment homeFragment;
    /** The payment method icons of the card-type screen, as the front seat last sent them. */
    public ArrayList<IconLink> iconLinks = new ArrayList<>();

    /**
     * The first call creates the instance and every later call returns that same object, so state
     * such as iconLinks survives between uses of the screen.
     */
    public static HomeFragment getInstance() {
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        return homeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A null fragmentInView makes this call throw; the catch below logs that and skips the
            // context update.
            if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
                StaticDeclarations.GLOBAL_CONTEXT = getActivity();
            }
        } catch (Exception e) {
            // Each failure goes both to the app's log file and to logcat under the "Backseat" tag.
            String error = "[Exception in HomeFragment:onResume] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("HomeFragment", error + "\n");
            Log.d("Backseat", error);
        }
    }
}
