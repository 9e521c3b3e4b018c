/*
 * Edits one SMS command passed in through the launching intent's "description", "sms_text" and
 * "order" extras, and hands the edited values back as the activity result. onCreate fills the two
 * fields and the header from those extras. save either refuses an empty description with a dialog,
 * or writes the values back into the same intent and finishes with RESULT_OK. goBackToDevice
 * finishes with RESULT_CANCELED.
 */
package eu.albetec.app.albetec;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class CommandActivity extends AppCompatActivity {
    private static final String TAG = "CommandActivity";
    private  EditText  description;
    private EditText sms_text;
    /**
     * Position of the command, shown in the header and returned unchanged; it is 1 when the caller
     * passes no "order" extra.
     */
    private int order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command);
        Intent intent = getIntent();

        description = findViewById(R.id.cmd_description_edit);
        description.setText(intent.getStringExtra(("description")));

        sms_text = findViewById(R.id.cmd_smstxt_edit);
        sms_text.setText(intent.getStringExtra("sms_text"));
        order = intent.getIntExtra("order",1);
        ((TextView)findViewById(R.id.dispCmdText)).setText(getResources().getString(R.string.command)+" "+order);
    }

    public void goBackToDevice(View v ){
        Log.d(TAG, "goBackToDevice");
        setResult(RESULT_CANCELED);
        finish();
    }
    public void save(View v ){
        Log.d(TAG, "save order:"+order);
        String description_txt = description.getText().toString();
        // An empty description keeps the activity open and returns nothing; the SMS text is
        // allowed to be empty.
        if(description_txt== null || description_txt.length() == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.myAlertDialogStyle);
            builder.setMessage(R.string.commandDescriptionErr);
            builder.setCancelable(true);
            builder.setTitle(R.string.dialogTitleTxt);
            builder.setNegativeButton(getResources().getString(R.string.dialogSaveCancelTxt),
                    new DialogInterface.OnClickListener()  {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );
            AlertDialog alert = builder.create();
            alert.show();
        }else {
            // Reusing the launching intent means any other extras the caller set travel back with
            // the result as well.
            Intent intent = getIntent();
            intent.putExtra("description", description_txt);
            intent.putExtra("sms_text", sms_text.getText().toString());
            intent.putExtra("order", order);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
