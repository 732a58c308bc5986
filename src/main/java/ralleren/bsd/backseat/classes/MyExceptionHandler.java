/*
 * Installed as a thread's uncaught-exception handler, it restores the system UI, notifies the
 * front seat, logs the stack trace and schedules MainActivity to start again one second later with
 * crash extras. It then finishes the activity and exits the process with status 2.
 */
package ralleren.bsd.backseat.classes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ralleren.bsd.backseat.Backseat;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.Arrays;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The activity the restart intent is built from and which is finished before exit.
     */
    private Activity activity;

    public MyExceptionHandler(Activity a){
        activity =a;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().setSystemUIEnabled(true);
                MainActivity.getInstance().sendShutDownCallToFrontSeat();
            }
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("crash",true);
            intent.putExtra("crashReason", Arrays.toString(exception.getStackTrace()));
            StaticFunctions.WriteinLogFile("Uncaught Exceptions","\n"+exception.getMessage()+"\n"+Arrays.toString(exception.getStackTrace())+"\n"+"\n"+"\n");
            PendingIntent pendingIntent = PendingIntent.getActivity(Backseat.getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager)Backseat.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // RTC fires on wall-clock time; FLAG_ONE_SHOT lets the pending intent be used once,
            // relaunching with crash=true.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
            activity.finish();
            // Exiting kills the crashed process so the alarm starts a fresh one.
            System.exit(2);
        }catch (Exception e){
            Log.d("Backseat","[Exception in MyExceptionHandler:uncaughtException] \n"+"[" + e.getLocalizedMessage() + "]");
            StaticFunctions.WriteinLogFile("Uncaught Exceptions","\n"+exception.getMessage()+"\n"+Arrays.toString(exception.getStackTrace())+"\n"+"\n"+"\n");
            System.exit(2);
        }
    }
}
