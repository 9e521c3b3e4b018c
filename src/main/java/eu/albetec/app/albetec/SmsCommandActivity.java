/*
 * Lists the active commands of one device and, after confirmation, passes the chosen command's
 * text to an SMS app addressed to the device's phone number. onCreate loads the device named by
 * the "device_id" extra, without its commands. onStart queries the active commands, copies each
 * row into commandMapById keyed by _id, and binds the same cursor to the list; onStop detaches and
 * closes that cursor. A tap stores the row id and shows a confirmation dialog, whose positive
 * button looks up the message and calls sendSMS.
 */
package eu.albetec.app.albetec;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import eu.albetec.app.albetec.db.Command;
import eu.albetec.app.albetec.db.DBHelper;
import eu.albetec.app.albetec.db.Device;

import java.util.HashMap;

public class SmsCommandActivity extends ListActivity{
    private final String TAG ="SmsCommandActivity";
    private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 1;
    private long device_id = 0;
    private Device device = null;
    private DBHelper myDB = null;
    /**
     * Rebuilt in every onStart; its keys are the same _id values the list adapter reports, so a
     * tapped id finds its command.
     */
    private HashMap<Long, Command> commandMapById = null;
    private long selectedCommadId = 0 ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_command);
        Intent intent = getIntent();
        device_id = intent.getLongExtra("device_id",0);
        //db
        myDB = new DBHelper(this);
        device =  myDB.getDeviceByIdWithoutCommands(device_id);
        ((TextView)findViewById(R.id.device_name_label)).setText(device.name);

    }
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        commandMapById = new HashMap<>();
        Cursor commands = myDB.getActiveCommandsByDeviceId(device_id);

        // After moveToFirst, isFirst is true only if the cursor has at least one row, so an empty
        // result skips the loop and leaves the map empty.
        commands.moveToFirst();
        //build map
        if(commands != null && commands.isFirst()) {
            do {
                long id = commands.getLong(commands.getColumnIndex("_id"));
                Command cmd = new Command(
                        commands.getInt(commands.getColumnIndex("order_number")),
                        commands.getString(commands.getColumnIndex("label")),
                        commands.getString(commands.getColumnIndex("message")),
                        commands.getInt(commands.getColumnIndex("enabled"))==1);
                commandMapById.put(id,cmd);
            }while (commands.moveToNext());

            commands.moveToFirst();
        }

        CustomCursorAdapter listAdapter = new CustomCursorAdapter(this, R.layout.row_smscommand_list, commands, true);
        setListAdapter(listAdapter);
        Log.d(TAG, "onStart");
    }

    protected void onStop() {
        super.onStop();
        // onStart opens a new cursor each time, so the adapter's is closed here.
        ((CustomCursorAdapter) getListAdapter()).changeCursor(null);
    }


    public void goToMain(View view) {
        finish();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, final long id) {
        super.onListItemClick(list, view, position, id);
        Log.d(TAG, "onListItemClick id: "+id+" messageById:"+commandMapById.get(id).message);
        // Stored in a field because the dialog's button listener runs later and reads the command
        // through this id.
        selectedCommadId = id;
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.myAlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.dialogSmsSubTitleTxt)+" "+commandMapById.get(id).label);
        builder.setMessage(R.string.dialogSmsTxt);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.dialogDeleteYesTxt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendSMS(device.phone, commandMapById.get(selectedCommadId).message);
                    }
                });
        // A null listener means this button only dismisses the dialog, and nothing is sent.
        builder.setNeutralButton(R.string.dialogDeleteNoTxt, null);
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Builds an "smsto:" URI followed by the number and puts the message in both "sms_body" and
     * EXTRA_TEXT, so the receiving app can prefill it. ACTION_SENDTO opens a compose screen rather
     * than sending directly.
     */
    private void sendSMS(String phoneNumber, String message){
        final  String SCHEME_SMS = "smsto:%s";
        String uri = String.format(SCHEME_SMS, phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(uri));
        intent.putExtra("sms_body",message);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try{
            startActivity(intent);
        }catch(Exception e) {
            Log.e(TAG, "Can't resolve app for ACTION_SENDTO Intent");
            displayFailureSentSms();
        }
    }

    private void displayFailureSentSms(){
        Toast.makeText(this, R.string.dialogFailureSmsToastTxt, Toast.LENGTH_SHORT).show();
    }

    private class CustomCursorAdapter extends ResourceCursorAdapter {
        public CustomCursorAdapter(Context context, int layout, Cursor cursor, boolean autoRequery) {
            super(context, layout, cursor, autoRequery);
        }

        @Override
        public void bindView (View view, Context context, Cursor cursor){

            // The label column is looked up by name, so this does not depend on the cursor's
            // column order.
            String labelTxt = cursor.getString(cursor.getColumnIndex("label"));
            ((TextView)view.findViewById(R.id.list_cmd_txt)).setText(labelTxt);


        }
    }
}
