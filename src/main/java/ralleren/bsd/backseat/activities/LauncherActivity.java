/*
 * Restarts the main screen as the root of a fresh task and forwards later intents to another
 * installed app. onCreate closes any existing MainActivity instance, then starts a new one with
 * NEW_TASK and CLEAR_TASK. onNewIntent logs the event and calls handleIntent, which opens the
 * launch intent of the package named there.
 */
package ralleren.bsd.backseat.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.common.StaticFunctions;

public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_launcher);

            // Runs only when a MainActivity already exists; on a first launch getInstance returns
            // null and this step is skipped.
            if (MainActivity.getInstance() != null){
                MainActivity.getInstance().killMainActivity();
            }

            Intent mainActivity = new Intent(LauncherActivity.this, MainActivity.class);
            // CLEAR_TASK together with NEW_TASK removes the activities already in the target task,
            // so MainActivity becomes its root.
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainActivity);
            StaticFunctions.WriteinLogFile("LauncherActivity", "LauncherActivity:onCreate");
        } catch (Exception ex) {
            String exception = "[Exception in LauncherActivity:onCreate] \n[" + ex.toString()+ "]";
            StaticFunctions.WriteinLogFile("LauncherActivity", exception + "\n");
        }
    }
    @Override
    public void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            StaticFunctions.WriteinLogFile("LauncherActivity", "LauncherActivity:onNewIntent");
            handleIntent(intent);
        } catch (Exception ex) {
            String exception = "[Exception in LauncherActivity:onNewIntent] \n[" + ex.toString()+ "]";
            StaticFunctions.WriteinLogFile("LauncherActivity", exception + "\n");
        }
    }

    private void handleIntent(Intent appIntent) {
        try {

            // getLaunchIntentForPackage returns null when that package is not installed or has no
            // launcher entry. The failure from startActivity is then caught and logged below.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("ralleren.backseat.regencycab");
            startActivity(launchIntent);

            StaticFunctions.WriteinLogFile("LauncherActivity", "LauncherActivity:handleIntent");
        } catch (Exception ex) {
            String exception = "[Exception in LauncherActivity:handleIntent] \n[" + ex.toString()+ "]";
            StaticFunctions.WriteinLogFile("LauncherActivity", exception + "\n");
        }
    }

}
