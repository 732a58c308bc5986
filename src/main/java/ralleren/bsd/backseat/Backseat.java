/*
 * Keeps the running Application in a static field, set in onCreate, for code that has no Context.
 */
package ralleren.bsd.backseat;

import android.app.Application;

public class Backseat extends Application {
    private static Backseat instance;

    public static Backseat getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
