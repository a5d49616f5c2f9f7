/*
 * Shows the outgoing calls held in CallLogs.outCallsList as a numbered list of number, duration
 * and time, and dials a row's number when its tile is tapped. After the activity is created, the
 * fragment attaches a LogsAdapter to its list. That adapter reads the static list directly for its
 * count and for each row, so it follows any list that CallLogs later assigns.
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

public class CallLog_Outgoing extends Fragment {

    ListView list_out;
    Context ctx;
    LogsAdapter adapter_out;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_outgoing_call,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ctx = getActivity();
        // The search runs over the activity's view tree, so list_out has to be present there by
        // the time onActivityCreated runs.
        list_out = getActivity().findViewById(R.id.list_out);
        adapter_out = new LogsAdapter(ctx);
        list_out.setAdapter(adapter_out);

        // Triggers a fresh count and bind now that the adapter is attached.
        adapter_out.notifyDataSetChanged();

    }

    class LogsAdapter extends BaseAdapter {

        LayoutInflater inflater;
        Context context;
        TextView tv1_out,tv2_out,tv3_out;
        RelativeLayout tileLay;

        LogsAdapter(Context context){
            this.inflater=LayoutInflater.from(context);
            this.context=context;
        }

        @Override
        public int getCount() {
            // The size is not stored; each call asks the current static list, so a replaced list
            // is picked up on the next refresh.
            return CallLogs.outCallsList.size();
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

            // Each bind inflates its own row, without reusing the recycled convertView.
            convertView=inflater.inflate(R.layout.list_logs_out, null);
            tv1_out=convertView.findViewById(R.id.tv1_out);
            tv2_out=convertView.findViewById(R.id.tv2_out);
            tv3_out=convertView.findViewById(R.id.tv3_out);
            tileLay=convertView.findViewById(R.id.tileLay);


            if(position != CallLogs.outCallsList.size()){

                // The label counts from one, so position 4 is shown as "5) " and then the number.
                tv1_out.setText((position+1)+") "+CallLogs.outCallsList.get(position).get("num"));
                tv2_out.setText(""+CallLogs.outCallsList.get(position).get("duration"));
                tv3_out.setText(""+CallLogs.outCallsList.get(position).get("datetime"));
            }


            tileLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // The number comes from the list as it stands at tap time, so it follows
                        // the list CallLogs holds then.
                        callIntent.setData(Uri.parse("tel:" + (CallLogs.outCallsList.get(position).get("num"))));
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
