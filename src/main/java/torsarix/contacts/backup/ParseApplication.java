/*
 * Stores the application Context in a static field at process start and installs a StrictMode VM
 * policy built with no checks enabled, replacing any earlier one.
 */
package torsarix.contacts.backup;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

public class ParseApplication extends Application
{
    public static Context ctx;

    @Override
    public void onCreate()
    {
        super.onCreate();
        ctx = ParseApplication.this;

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }
}
