/*
 * Shows the missed calls held in CallLogs.missCallsList as a numbered list of number and time, and
 * dials a row's number when its tile is tapped. Missed rows carry no duration, so the row layout
 * has only the first and third text views. The fragment attaches a LogsAdapter once the activity
 * exists, and that adapter reads the static list on every count and bind.
 */
package torsarix.contacts.backup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class CallLog_missing extends Fragment {


    ListView list_mis;
    Context ctx;
    LogsAdapter adapter_mis;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_missing_call,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ctx = getActivity();
        // The lookup goes through the activity, so list_mis must be in the activity's view tree
        // when this runs.
        list_mis = getActivity().findViewById(R.id.list_mis);
        adapter_mis= new LogsAdapter(ctx);
        list_mis.setAdapter(adapter_mis);

        // Makes the list request the count and rows again.
        adapter_mis.notifyDataSetChanged();

    }


    class LogsAdapter extends BaseAdapter {

        LayoutInflater inflater;
        Context context;
        TextView tv1_mis,tv3_mis;
        RelativeLayout tileLay;

        LogsAdapter(Context context){
            this.inflater=LayoutInflater.from(context);
            this.context=context;
        }

        @Override
        public int getCount() {
            // The count is taken from the static list on each call, so a list swapped in by
            // CallLogs is seen on the next refresh.
            return CallLogs.missCallsList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Every position gets a newly inflated row, and convertView is not reused.
            convertView=inflater.inflate(R.layout.list_logs_mis, null);
            tv1_mis=convertView.findViewById(R.id.tv1_mis);
            tv3_mis=convertView.findViewById(R.id.tv3_mis);
            tileLay=convertView.findViewById(R.id.tileLay);


            if(position != CallLogs.missCallsList.size()){

                // Numbering starts at one: position 0 reads "1) " and then the number.
                tv1_mis.setText((position+1)+") "+CallLogs.missCallsList.get(position).get("num"));
                tv3_mis.setText(""+CallLogs.missCallsList.get(position).get("datetime"));
            }


            tileLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // The number is fetched from the list when the tile is tapped.
                        callIntent.setData(Uri.parse("tel:" + (CallLogs.missCallsList.get(position).get("num"))));
                        ctx.startActivity(callIntent);
                    }catch (SecurityException e){
                        e.printStackTrace();
                    }

                }
            });
            return convertView;
        }
    }
}
