/*
 * Shows the stored devices as a list, with the app name and version at the bottom. onStart opens a
 * DBHelper and binds its device cursor to the list, and onStop detaches that cursor and closes the
 * helper, so each visible period uses its own pair. Tapping a device opens SmsCommandActivity with
 * the device's row id. The settings button starts a background download of the device catalogue
 * JSON into a private file, loads it through ModelReader, and opens SettingActivity without
 * waiting. A failed download shows a toast.
 */
package eu.albetec.app.albetec;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import eu.albetec.app.albetec.db.DBHelper;
import eu.albetec.app.albetec.db.ModelReader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends ListActivity  {
    private static final String TAG = "MainActivity";
    private DBHelper mydb = null;
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "onCreate");

        //version
        String versionName ="";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "onCreate", e);
        }

        String vesionTxt = getResources().getString(R.string.app_name)+" v"+versionName;
        String developBy = "";
        String siteTxt = "";

        // The developer credit and site text are added only when the printDeveloper boolean
        // resource is true.
        if(getResources().getBoolean(R.bool.printDeveloper)) {
            developBy = " " + getResources().getString(R.string.sviluppato_da) + " ";
            siteTxt = " www.developer.example";
        }

        ((TextView)findViewById(R.id.vesiontxt)).setText(vesionTxt+developBy+siteTxt);
    }

    protected void onStart() {
        super.onStart();
        //db
        mydb = new DBHelper(this);
        // This cursor backs the list adapter until onStop releases it through changeCursor(null).
        Cursor devices = mydb.getDevices();
        CustomCursorAdapter listAdapter = new CustomCursorAdapter(this, R.layout.row_disp_list, devices, true);
        setListAdapter(listAdapter);
        Log.d(TAG, "onStart");

    }
    protected void onStop() {
        super.onStop();
        // onStart opens a new helper and cursor each time, so these are released here.
        ((CustomCursorAdapter) getListAdapter()).changeCursor(null);
        mydb.close();
        Log.d(TAG, "onStop");
    }
    public void goToSettings(View v ){
        Log.d(TAG, "goToSettings");
        Intent  intent = new Intent(this, SettingActivity.class);

        // scarica il json della lista dispositivi
        new RetrieveJsonTask().execute(getResources().getString(R.string.json_url));


        // The download runs independently, so the settings screen opens at once and may appear
        // before the catalogue is saved.
        startActivity(intent);

    }

    /**
     * Downloads the URL passed as the first parameter and copies it in 512-byte chunks into the
     * app-private file "device_list_url.json". It then hands that file and the assets to
     * ModelReader.getInstance. The result is false when the URL is malformed, the connection
     * fails, or the copy or the read fails, and true otherwise.
     */
    private class RetrieveJsonTask extends AsyncTask<String, Void, Boolean> {
        private Exception exception;
        private static final String TAG = "RetrieveJsonTask";
        protected Boolean doInBackground(String... urls) {
            // Each of the three catch blocks sets this flag, so any failure makes the task report
            // false.
            Boolean hasErrors = false;
            URL url;
            InputStream is;
            String urlString = urls[0];

            try {
                url = new URL(urlString);
                try {
                    is = url.openConnection().getInputStream();


                    // salva localmente lo stream json scaricato; both streams are closed on an error too
                    try (is;
                         FileOutputStream fileOutputStream =  openFileOutput("device_list_url.json", Context.MODE_PRIVATE )) {

                        // legge lo stream
                        byte[] buffer = new byte[512];

                        // read returns -1 at the end of the stream; otherwise only the count it
                        // returned is written, because the last chunk is usually shorter than the
                        // buffer.
                        while (true) {
                            // legge buffer....
                            int cont = is.read(buffer);
                            // se fine esce dal ciclo
                            if (cont == -1) {
                                break;
                            }
                            //write buffer in file
                            fileOutputStream.write(buffer, 0, cont);
                        }
                        is.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();

                        // Legge il file in locale
                        ModelReader.getInstance(getAssets(), openFileInput("device_list_url.json"));

                    } catch (IOException ioe) {
                        hasErrors = true;
                        Log.e(TAG, "getJsonFromUrl FileOutputStream url:https://www.vendor.example/catalog/devices.json", ioe);
                    }

                } catch (IOException ioe) {
                    hasErrors = true;
                    Log.e(TAG, "getJsonFromUrl CONNECTION url:" + urlString, ioe);
                }
            } catch (MalformedURLException mue) {
                hasErrors = true;
                Log.e(TAG, "getJsonFromUrl url:" + urlString, mue);
            }

            return !hasErrors;
        }

        protected void onPostExecute(Boolean results) {
            // onPostExecute runs on the UI thread, so the toast can be shown directly from here.
            if(results== false){
                MainActivity.this.notifica();
            }

        }
    }

    void notifica() {
        Toast.makeText(this, getResources().getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);
        Log.d(TAG, "onListItemClick id: "+id);
        Intent intent = new Intent(getApplicationContext(), SmsCommandActivity.class);
        // For a cursor adapter the id is the row's _id column, so this is the device's database
        // id.
        intent.putExtra("device_id", id);
        startActivity(intent);

    }
    private class CustomCursorAdapter extends ResourceCursorAdapter {
        public CustomCursorAdapter(Context context, int layout, Cursor cursor, boolean autoRequery) {
            super(context, layout, cursor, autoRequery);
        }

        @Override
        public void bindView (View view, Context context, Cursor cursor){
            TextView textView = (TextView) view.findViewById(R.id.listText);
            // Reads the label by position, so this relies on column 1 of the cursor returned by
            // DBHelper.getDevices being the name.
            String label = cursor.getString(1);
            //set content text
            textView.setText(label);

        }
    }
}
