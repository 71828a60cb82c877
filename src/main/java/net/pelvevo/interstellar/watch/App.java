/*
 * Holds the Application in a static field, set in onCreate, so Settings can open preferences
 * without a Context.
 */
package net.pelvevo.interstellar.watch;

import android.app.Application;

public class App extends Application {

	private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }

}
