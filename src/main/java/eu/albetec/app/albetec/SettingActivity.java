/*
 * Lists every stored device and, while fewer than ten exist, a trailing "new device" row; choosing
 * an entry opens DeviceActivity. onStart rebuilds the list from a fresh cursor each time, so edits
 * made in DeviceActivity appear on return, while the DBHelper opened in onCreate is kept for the
 * activity's whole life. A device row passes its database id as "DEVICE_ID". goToNewDevice passes
 * 0L, and tapping the new-device row also sends 0, because that Item's _id is never set.
 */
package eu.albetec.app.albetec;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.albetec.app.albetec.db.DBHelper;

import java.util.ArrayList;

public class SettingActivity extends ListActivity{
    private static final String TAG = "SettingActivity";
    private DBHelper mydb = null;
    private ArrayList<Item> listElements;
    private MyAdapter listAdapter = null;
    /**
     * Row style codes stored in Item.styleRow; getView uses them to pick the row layout.
     */
    private final int ROW_DEVICE_STYLE = 1;
    private final int ROW_NEWBTN_STYLE = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mydb = new DBHelper(this);
        Log.d(TAG, getFilesDir()+"");
    }
    protected void onStart() {
        super.onStart();
        Cursor devices = mydb.getDevices();
        listElements = new ArrayList<Item>();
        // moveToFirst returns false on an empty cursor, so no device rows are added and only the
        // new-device row remains.
        if(devices.moveToFirst()) {
            do {
                long id = devices.getLong(devices.getColumnIndex("_id"));
                String label = devices.getString(devices.getColumnIndex("name"));
                listElements.add(new Item(ROW_DEVICE_STYLE,id,label));

            } while (devices.moveToNext());
        }
        devices.close();

        // The add row appears only when there are at most nine devices, which keeps this screen
        // from adding more than ten.
        if(listElements.size() < 10){
            listElements.add(new Item(ROW_NEWBTN_STYLE));
        }
        listAdapter = new MyAdapter(this,android.R.layout.simple_list_item_1, listElements);
        setListAdapter(listAdapter);
    }

    public void goToMain(View view) {
        Log.d(TAG, "goToMain");
        finish();
    }

    public void goToNewDevice(View view) {
        Log.d(TAG, "goToNewDevice");
        Intent  intent = new Intent(this, DeviceActivity.class);
        intent.putExtra("DEVICE_ID", 0L);
        startActivity(intent);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);
        Log.d(TAG, "onListItemClick id: "+id+" position:"+position);
        Intent  intent = new Intent(this, DeviceActivity.class);
        // position indexes listElements directly, because the adapter is built on that same list.
        intent.putExtra("DEVICE_ID", listElements.get(position)._id);
        startActivity(intent);
    }
    private class ViewHolder {
        TextView textView;
        int rowNumber = 0;
        public String toString(){
            return "rowNumber: "+rowNumber;
        }
    }
    class MyAdapter extends ArrayAdapter<Item> {
        LayoutInflater inflat;
        private ArrayList<Item> items;
        public MyAdapter(Context context, int resource, ArrayList<Item> items) {
            super(context, resource, items);
            inflat = LayoutInflater.from(context);
            this.items  = items;
        }
        /**
         * Together with getItemViewType, this gives every position its own view type. The list
         * then only hands back a recycled view that was built for that same position.
         */
        public int getViewTypeCount() {
            return items.size();
        }
        public Item getItem(int position) {
            return items.get(position);
        }
        public int getItemViewType(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = items.get(position);
            View row = convertView;
            ViewHolder holder = null;
            // A row is inflated and filled only the first time it is created; a recycled row is
            // returned unchanged, which works because each position has its own view type.
            if ( null == row) {
                if ( null != item ) {
                    holder = new ViewHolder();
                    switch (item.styleRow) {
                        case ROW_DEVICE_STYLE:
                            row = inflat.inflate(R.layout.row_setting_disp_list, null);
                            holder.textView = (TextView) row.findViewById(R.id.listText);
                            holder.textView.setText(item.inputString);
                            holder.rowNumber = position;
                            break;

                        case ROW_NEWBTN_STYLE:
                            row = inflat.inflate(R.layout.row_setting_new_btn, null);
                            holder.rowNumber = position;
                            break;

                    }
                }
                row.setTag(holder);
            }
            return row;
        }
    }
}
