/*
 * Shows the incoming calls held in CallLogs.incCallsList as a numbered list, and dials a row's
 * number when its tile is tapped. Once the activity exists, the fragment finds its list and
 * attaches a LogsAdapter. The adapter reads the shared static list on every count and bind, so it
 * always shows whichever list CallLogs holds at that moment.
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

public class CallLog_Incoming extends Fragment {



    ListView list_inc;
    Context ctx;
    LogsAdapter adapter_inc;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_incoming_call,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ctx = getActivity();
        // The list is looked up through the activity's whole view tree, not this fragment's own
        // view, so list_inc must already be attached there when this runs.
        list_inc = getActivity().findViewById(R.id.list_inc);
        adapter_inc = new LogsAdapter(ctx);
        list_inc.setAdapter(adapter_inc);

        // Makes the list re-read getCount now that the adapter is set.
        adapter_inc.notifyDataSetChanged();

    }


    class LogsAdapter extends BaseAdapter {

        LayoutInflater inflater;
        Context context;
        TextView tv1_inc,tv2_inc,tv3_inc;
        RelativeLayout tileLay;

        LogsAdapter(Context context){
            this.inflater=LayoutInflater.from(context);
            this.context=context;
        }

        @Override
        public int getCount() {
            // The size is read on each call rather than cached, so once CallLogs swaps in a new
            // list, the next layout pass uses that list's size.
            return CallLogs.incCallsList.size();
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

            // A new row is inflated for every position and the passed convertView is not reused.
            convertView=inflater.inflate(R.layout.list_logs_inc, null);
            tv1_inc=convertView.findViewById(R.id.tv1_inc);
            tv2_inc=convertView.findViewById(R.id.tv2_inc);
            tv3_inc=convertView.findViewById(R.id.tv3_inc);
            tileLay=convertView.findViewById(R.id.tileLay);


            if(position != CallLogs.incCallsList.size()){

                // Rows are numbered from one: position 0 shows "1) " followed by the stored
                // number.
                tv1_inc.setText((position+1)+") "+CallLogs.incCallsList.get(position).get("num"));
                tv2_inc.setText(""+CallLogs.incCallsList.get(position).get("duration"));
                tv3_inc.setText(""+CallLogs.incCallsList.get(position).get("datetime"));
            }


            tileLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    try {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // The number is looked up in the list when the tile is tapped, not when
                        // the row was bound.
                        callIntent.setData(Uri.parse("tel:" + (CallLogs.incCallsList.get(position).get("num"))));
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
