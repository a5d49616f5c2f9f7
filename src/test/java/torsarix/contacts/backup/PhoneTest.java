package torsarix.contacts.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The phone as the start sets it up: server and provider stand-ins, tasks run at once. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest
{
    Application app;

    @Before
    public void setUpPhone() throws Exception
    {
        ServerStub.start();
        PhoneProviderStub.register();
        // With Runnable::run as executor, a task's background work runs inside execute() on the
        // calling thread, while its result callback is still posted to the main looper for idle()
        // to run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alerts shown so far (progress dialogs left out), the latest last. */
    static List<AlertDialog> alerts()
    {
        List<AlertDialog> alerts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // ProgressDialog extends AlertDialog, so without the second check a progress spinner
            // could be taken as the latest alert.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) alerts.add((AlertDialog) dialog);
        }
        return alerts;
    }

    static AlertDialog latestAlert()
    {
        List<AlertDialog> alerts = alerts();
        // With no alert shown, size() - 1 is -1 and get throws IndexOutOfBoundsException.
        return alerts.get(alerts.size() - 1);
    }

    /** Taps a button of the alert shown last. */
    static void tap(int button)
    {
        latestAlert().getButton(button).performClick();
        // Running the looper after the click lets anything the click posted happen before the test
        // checks the screen.
        idle();
    }

    static String alertMessage()
    {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    /** The view of row i of a list on the screen, as its adapter builds it. */
    static View rowView(Activity activity, int list, int i)
    {
        ListView view = activity.findViewById(list);
        // A null convertView makes the adapter build a new row, whether or not the ListView has
        // laid that row out.
        return view.getAdapter().getView(i, null, view);
    }

    static MenuItem menuItem(AppCompatActivity activity, int id)
    {
        PopupMenu popup = new PopupMenu(activity, activity.getWindow().getDecorView());
        // The activity's own onCreateOptionsMenu fills a throwaway popup's menu, so the test gets
        // the item without opening the options menu; findItem gives null for an id the menu lacks.
        activity.onCreateOptionsMenu(popup.getMenu());
        return popup.getMenu().findItem(id);
    }
}
