/*
 * Keeps a content observer on the phone's contacts for as long as the service lives. onCreate
 * registers it, onDestroy unregisters it, and each change blanks the backup_done preference
 * through Globals.savePreferences. The service is started, never bound, and asks to be restarted
 * after it is killed.
 */
package torsarix.contacts.backup;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;

/**
 * While running, any change to the phone's contacts clears "backup_done", so the next contact list
 * load asks to back up again.
 */
public class ContactWatchService extends Service
{
    /**
     * The handler delivers onChange on the main thread, so the cleared flag is only visible after
     * the main looper has run.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper()))
    {
        @Override
        public void onChange(boolean selfChange)
        {
            Globals.savePreferences(ContactWatchService.this, "backup_done", "");
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        // true also reports changes under child URIs of the contacts table.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
