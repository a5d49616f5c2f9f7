/*
 * Checks the call-log screen end to end. The test seeds the call log, opens the screen from the
 * main menu and reads the rendered rows of the outgoing, incoming and missed lists. It then
 * switches tabs and taps a row to check the call intent.
 */
package torsarix.contacts.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CallLogsTest extends PhoneTest
{
    /**
     * Each call is a call-log row with a number, a type, a start time in milliseconds and a
     * duration in seconds.
     */
    void call(String number, int type, long date, int duration)
    {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /**
     * Returns the text of one view inside the row at that position of the given list.
     */
    static String row(CallLogs screen, int list, int position, int text)
    {
        return ((TextView) rowView(screen, list, position).findViewById(text)).getText().toString();
    }

    @Test
    public void eachTabListsItsCallsNewestFirstAndATapCalls()
    {
        // The later outgoing call is expected first, numbered "1)".
        call("5550101", CallLog.Calls.OUTGOING_TYPE, 1_700_000_000_000L, 65);
        call("5550102", CallLog.Calls.OUTGOING_TYPE, 1_700_000_100_000L, 3725);
        call("5550103", CallLog.Calls.INCOMING_TYPE, 1_700_000_200_000L, 5);
        call("5550104", CallLog.Calls.MISSED_TYPE, 1_700_000_300_000L, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.onOptionsItemSelected(menuItem(main, R.id.action_call_logs));
        // The screen is built from the intent that the menu item started, the same way the app
        // opens it.
        CallLogs screen = Robolectric.buildActivity(CallLogs.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("OUTGOING", CallLogs.tabLayout.getTabAt(0).getText());
        assertEquals("1) 5550102", row(screen, R.id.list_out, 0, R.id.tv1_out));
        // 3725 seconds renders as 01:02:05.
        assertEquals("01:02:05", row(screen, R.id.list_out, 0, R.id.tv2_out));
        assertEquals("2) 5550101", row(screen, R.id.list_out, 1, R.id.tv1_out));
        // Only the month and year are checked, so the assert does not depend on the hour shown.
        assertTrue(row(screen, R.id.list_out, 1, R.id.tv3_out).contains("Nov 2023"));
        assertEquals("1) 5550103", row(screen, R.id.list_inc, 0, R.id.tv1_inc));
        CallLogs.tabLayout.getTabAt(2).select();
        idle();
        // Selecting tab 2 moves the pager to page 2, the missed-calls page.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("1) 5550104", row(screen, R.id.list_mis, 0, R.id.tv1_mis));
        // Tapping the row's tile starts a direct call to that row's number.
        rowView(screen, R.id.list_mis, 0).findViewById(R.id.tileLay).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550104", call.getDataString());
    }
}
