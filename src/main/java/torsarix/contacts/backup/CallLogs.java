/*
 * Reads the device call log off the main thread, sorts each entry into incoming, outgoing and
 * missed lists of display strings, and then builds the three tabs whose fragments show those
 * lists. onCreate starts GetLogs. GetLogs shows a progress dialog, runs loadCallDetails in the
 * background, then dismisses the dialog and calls initTabsData on the main thread. The lists, the
 * context and the tab views are static, so the list fragments can reach them through the class.
 */
package torsarix.contacts.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CallLogs extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; GetLogs builds its progress dialog from it, and the tab
     * listeners pass it to Globals.hideKeyboard.
     */
    public static Context ctx;

    public static TabLayout tabLayout;
    public static RelativeLayout superLay;
    /**
     * These are static so the fragments can read them. They outlive this activity, and each load
     * replaces them.
     */
    public static ArrayList<HashMap<String, String>> incCallsList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> outCallsList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> missCallsList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.call_logs);

        // The tabs are not built here but in GetLogs.onPostExecute, once the load has finished.
        new GetLogs().execute();

    }

    private void loadCallDetails() {

        // Because of the DATE DESC order, the newest calls come first, so row 1 in each tab is the
        // latest call of that kind.
        Cursor cur = managedQuery(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
        int number = cur.getColumnIndex( CallLog.Calls.NUMBER );
        int type = cur.getColumnIndex( CallLog.Calls.TYPE );
        int date = cur.getColumnIndex( CallLog.Calls.DATE);
        int duration = cur.getColumnIndex( CallLog.Calls.DURATION);



        // The calls go to new lists. The static ones are replaced on the main thread when all are
        // read, as fragments restored with the screen may already be showing them.
        ArrayList<HashMap<String, String>> incCalls = new ArrayList<>(), outCalls = new ArrayList<>(), missCalls = new ArrayList<>();

        while ( cur.moveToNext() )
        {

            String num = cur.getString( number );
            String callType = cur.getString( type );
            String callDate = cur.getString( date );

            // The date column holds milliseconds since the epoch; its Date.toString text is what
            // Globals.getLogTime formats.
            Date callDayTime = new Date(Long.valueOf(callDate));
            String callDuration = cur.getString( duration );
            int dircode = Integer.parseInt( callType );

            final HashMap<String, String> map = new HashMap<String, String>();
            map.put("num", num);
            map.put("datetime", Globals.getLogTime(callDayTime.toString()));
            // The call log stores duration in whole seconds; that count is passed to
            // Globals.getDurationString.
            map.put("duration", Globals.getDurationString(Integer.parseInt(callDuration)));

            // A type other than outgoing, incoming or missed matches no case and is left out of
            // every list.
            switch( dircode )
            {
                case CallLog.Calls.OUTGOING_TYPE:
                    outCalls.add(map);
                    break;

                case CallLog.Calls.INCOMING_TYPE:
                    incCalls.add(map);
                    break;

                case CallLog.Calls.MISSED_TYPE:
                    missCalls.add(map);
                    break;
            }
        }
        // This swap is posted to the main thread before doInBackground returns, so it is queued
        // ahead of onPostExecute and the tabs are built against the new lists.
        runOnUiThread(() -> {
            incCallsList = incCalls;
            outCallsList = outCalls;
            missCallsList = missCalls;
        });
    }

    public void initTabsData(){

        tabLayout = findViewById(R.id.tab_layout);
        superLay = findViewById(R.id.superLay);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Tabs are added in the order outgoing, incoming, missed, and the pager adapter is given
        // that count, 3. Tab positions are used directly as page indexes.
        tabLayout.addTab(tabLayout.newTab().setText("OUTGOING"));
        tabLayout.addTab(tabLayout.newTab().setText("INCOMING"));
        tabLayout.addTab(tabLayout.newTab().setText("MISSED"));

        final ViewPager viewPager = findViewById(R.id.pager);
        final CallLog_PagerAdapter adapter_pager = new CallLog_PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter_pager);
        // Moves the tab selection when the user swipes pages; the tab listener below does the
        // reverse by moving the pager to the tapped tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                Globals.hideKeyboard(ctx,viewPager);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Globals.hideKeyboard(ctx,viewPager);

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Globals.hideKeyboard(ctx,viewPager);
            }
        });

    }

    // Routes activity result back to all attached fragments
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Routes permission result back to all attached fragments
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Wraps one load: the dialog appears on the main thread, the query runs in the background, and
     * the tabs are set up back on the main thread.
     */
    class GetLogs extends AsyncTask<URL, Integer, String> {

        ProgressDialog pd;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the dialog is on screen before the query
            // starts.
            pd = Globals.createProgressDialog(ctx);
            pd.show();
        }

        @Override
        public String doInBackground(URL... params) {
            loadCallDetails();
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // The check means dismiss runs only while the dialog is still showing.
            if (pd.isShowing())
                pd.dismiss();

            // This must run once per activity, because each call adds three more tabs to the same
            // TabLayout.
            initTabsData();
        }
    }

}
