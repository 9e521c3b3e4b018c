/*
 * Lets the user create or edit one stored device: its name, phone number, PIN, model, and up to
 * ten model commands that can be switched on and given a description and SMS text. onCreate loads
 * the device named by the DEVICE_ID extra through DBHelper, fills listElements with six fixed rows
 * at positions 0 to 5 followed by command rows from position 6, and binds that list to MyAdapter,
 * which inflates a separate layout per position and writes every edit back into the shared Items
 * objects. Picking a model in the NumberPicker dialog rebuilds the command rows from ModelReader,
 * and tapping an enabled command opens CommandActivity for a result. saveDevice writes the rows
 * through DBHelper only when exactly ten command rows, a name and a phone number are present.
 */
package eu.albetec.app.albetec;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import eu.albetec.app.albetec.db.Command;
import eu.albetec.app.albetec.db.DBHelper;
import eu.albetec.app.albetec.db.Device;
import eu.albetec.app.albetec.db.ModelReader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The list rows are the form itself; every handler reads and writes values through listElements by
 * position rather than through the views, because rows can be recycled or off screen.
 */
public class DeviceActivity extends ListActivity {

    private final static String TAG = "DeviceActivity";

    /**
     * Each ROW_ constant is at once a position in listElements and a view type in MyAdapter, so
     * the fixed rows must stay in this order; resetListElements builds exactly this order.
     */
    private final int ROW_TITLE_SETTING = 0;
    private final int ROW_NAME = 1;
    private final int ROW_NUMBER = 2;
    private final int ROW_PIN = 3;
    private final int ROW_MODEL = 4;
    private final int ROW_TITLE_CMD = 5;
    /**
     * First command row; command rows fill positions 6 to 15, and every subList(ROW_START_CMD,
     * min(16, size)) call caps them at ten.
     */
    private final int ROW_START_CMD = 6;
    /**
     * Passed to startActivityForResult when opening CommandActivity and checked again in
     * onActivityResult.
     */
    static final int COMMAND_REQUEST = 1;  // The request code

    /**
     * Placeholder text from R.string.select_model shown in the model row while no model is chosen;
     * comparing the row's inputString with it is how the code tells whether a model is set.
     */
    private String nullModel;

    private DBHelper mydb ;
    private ArrayList<String> modelList = null;
    private HashMap<String, Command> cmdHash = null;
    /**
     * Same list object the adapter displays; text watchers, dialogs and saveDevice reach the rows
     * through it by index.
     */
    private ArrayList<Items> listElements = null;
    /**
     * Null until onActivityResult records a snapshot; modelSelected adds it back once and then
     * clears it.
     */
    private ArrayList<Items> listChangedCmdElements = null;
    /**
     * The stored device being edited, or null for a new one; null also hides the delete button and
     * makes saveDevice pass -1 as the id.
     */
    private Device deviceFromActivity = null;
    private MyAdapter listAdapter = null;
    private ModelReader modelReader = null;
    /**
     * Gate that lets the PIN warning dialog appear once per focus visit: set false when the dialog
     * shows, and true again when the name or number field gains focus, the user declines, a model
     * is chosen or a command row is tapped.
     */
    private boolean showPinMsg = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        Log.d(TAG, "onCreate");
        nullModel = getResources().getString(R.string.select_model);
        modelReader = ModelReader.getInstance(getAssets(),null);
        mydb = new DBHelper(this);

        // The id defaults to 0 when the extra is absent, and only positive ids load a device, so 0
        // opens an empty form for a new device.
        final long id = getIntent().getLongExtra("DEVICE_ID", 0);

        modelList = new ArrayList<String>();
        // The names are copied into a list that is never null, even when the reader returns null;
        // the model picker is built from modelList.
        ArrayList<String> tmpArraylist = modelReader.getModelList();

        if(tmpArraylist != null)
            modelList.addAll(tmpArraylist);

        if(id > 0)
        {
            deviceFromActivity = mydb.getDeviceById(id);
            Log.d(TAG,"onCreate deviceFromActivity" + deviceFromActivity);
        }

        listElements = new ArrayList<Items>();
        // The list is still empty here, so resetListElements creates the fixed rows from
        // deviceFromActivity, which therefore has to be loaded first.
        resetListElements();

        if(deviceFromActivity != null)
        {
            // The map is keyed by the command number as text, "1" through "10".
            cmdHash = modelReader.getComandListByModel(deviceFromActivity.model);

            Items singelListElement;
            // An existing device always gets ten rows, one per stored command slot, which
            // satisfies saveDevice's ten-row check. When the model defines key i+1, its command
            // text first replaces the stored one in slot i; for example, i = 0 looks up key "1"
            // and updates commands[0].command.
            for(int i = 0; i < 10; i++)
            {
                int cmdNumber = i+1;
                String key = ""+cmdNumber;
                if(cmdHash.containsKey(key))
                {
                    Command tmpC = cmdHash.get(key);
                    deviceFromActivity.commands[i].command = tmpC.command;
                }

                // copia del comando, non un riferimento
                singelListElement = new Items(ROW_START_CMD,
                        new Command(deviceFromActivity.commands[i]));

                listElements.add(singelListElement);
            }
        }

        // The adapter wraps listElements itself, so any later change to that list appears after
        // notifyDataSetChanged.
        listAdapter = new MyAdapter(this,
                android.R.layout.simple_list_item_1,
                listElements);

        setListAdapter(listAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG,"onStart");
        // Redraws the rows every time the screen becomes visible, for example when returning from
        // CommandActivity.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Logs the name field's current text, or "null" when that row's view is not found; it changes
     * no state, because the text watchers already copy edits into listElements.
     */
    private void saveDataOnList()
    {
        EditText nameEdit = (EditText) findViewById(R.id.device_name_edit);
        Log.d(TAG,"saveDataOnList nameEdit" + nameEdit + " name:" + (nameEdit == null ? "null" : nameEdit.getText().toString()));
    }

    /**
     * Cuts listElements back to the six fixed rows, dropping any command rows, so callers can then
     * append a fresh set. On the first call the list is empty, so the name, number, PIN and model
     * rows are built from the loaded device, or left blank with the placeholder model for a new
     * one. On later calls the same row objects are reused, so text the user typed survives a model
     * change.
     */
    private void resetListElements()
    {
        Items name = null;
        Items number = null;
        Items pin = null;
        Items model = null;

        if(listElements.size() == 0)
        {
            if(deviceFromActivity != null)
            {
                name =  new Items(ROW_NAME, R.string.name, deviceFromActivity.name);
                number =   new Items(ROW_NUMBER, R.string.number, deviceFromActivity.phone);
                pin = new Items(ROW_PIN, R.string.pin, deviceFromActivity.pin);
                model = new Items(ROW_MODEL, R.string.model, deviceFromActivity.model);
            }
            else
            {
                name =  new Items(ROW_NAME, R.string.name, "");
                number =   new Items(ROW_NUMBER, R.string.number, "");
                pin = new Items(ROW_PIN, R.string.pin, "");
                model = new Items(ROW_MODEL, R.string.model, nullModel);
            }
        }
        else
        {
            // Needs rows 0 to 4 to exist already, which holds after the first call.
            name = listElements.get(ROW_NAME);
            number = listElements.get(ROW_NUMBER);
            pin = listElements.get(ROW_PIN);
            model = listElements.get(ROW_MODEL);
        }

        listElements.clear();
        listElements.add(new Items(ROW_TITLE_SETTING, R.string.setting));
        listElements.add(name);
        listElements.add(number);
        listElements.add(pin);
        listElements.add(model);
        listElements.add(new Items(ROW_TITLE_CMD, R.string.dev_list));
    }

    /**
     * Stored as the row's tag so a recycled row keeps its widget references; rowNumber records the
     * row kind, and every command row stores ROW_START_CMD.
     */
    private class ViewHolder {
        TextView textView;
        TextView textView2;
        SwitchCompat switchView;
        Spinner spinner;
        EditText editText;
        Button button;
        int rowNumber = 0;
        Command command;

        @Override
        public String toString() {
            return "rowNumber: " + rowNumber;
        }
    }

    /**
     * Handles one command row's switch: it stores the new state in that row's Command, enables
     * save when command rows exist, and redraws the list so the label colour follows the switch.
     */
    private class CustomOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
    {
        private final static String TAG = "customOCCListener";
        /**
         * This is the same Command object the row's Items holds, so saveDevice and CommandActivity
         * see the change.
         */
        public Command comando;

        public CustomOnCheckedChangeListener(Command com)
        {
            comando = com;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            comando.isEnabled = isChecked;
            Log.d(TAG,"onCheckedChanged isChecked:" + isChecked + " command" + comando);
            if(listElements.size() > ROW_START_CMD)
            {
                Button save_btn = (Button) findViewById((R.id.save_btn));
                save_btn.setEnabled(true);
            }
            listAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Because each position has its own view type, the ListView only passes back a recycled row
     * that was built for the same position. The recycled branch of getView can therefore skip
     * re-inflating and just refresh the parts that change.
     */
    class MyAdapter extends ArrayAdapter<Items>{
        LayoutInflater inflat;
        private ArrayList<Items> items;
        /**
         * The colours are resolved once per adapter; the "30" variants carry alpha 80 out of 255
         * and are used for the switch track.
         */
        int onColor = ContextCompat.getColor(getContext(),R.color.switch_on_color);
        int offColor = ContextCompat.getColor(getContext(),R.color.switch_off_color);
        int onColor30 = ColorUtils.setAlphaComponent(onColor, 80);
        int offColor30 = ColorUtils.setAlphaComponent(offColor, 80);

        public MyAdapter(Context context, int textViewResourceId, ArrayList<Items> _items) {
            super(context, textViewResourceId, _items);
            inflat = LayoutInflater.from(context);
            items = _items;
        }

        @Override
        public int getViewTypeCount() {
            // Sixteen types cover positions 0 to 15: six fixed rows plus at most ten command rows.
            return 16;
        }

        @Override
        public int getItemViewType(int position) {
            //ritorna position il tipo di layout da usare
            return position;
        }

        @Override
        public Items getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View row, ViewGroup viewGroup)
        {
            final ViewHolder holder;
            int type = getItemViewType(position);
            // This is the same list as listElements, passed to the constructor.
            Items currentItem = items.get(position);

            // New row: inflate the layout for this position, fill it, and attach listeners once.
            // The listeners fetch their row from listElements at the moment of each edit rather
            // than holding currentItem, so they keep reaching the right row.
            if (row == null)
            {
                holder = new ViewHolder();

                switch(type)
                {
                    case  ROW_TITLE_SETTING: {
                        row = inflat.inflate(R.layout.row_device_title_box, null);
                        holder.textView = (TextView) row.findViewById(R.id.comandText);
                        if (currentItem != null)
                            holder.textView.setText(currentItem.rReference);

                        holder.rowNumber = ROW_TITLE_SETTING;
                    }
                    break;
                    case ROW_NAME: {
                        holder.rowNumber = ROW_NAME;
                        row = inflat.inflate(R.layout.row_device_input_name_box, null);
                        holder.textView = (TextView) row.findViewById(R.id.device_label);
                        holder.editText = (EditText) row.findViewById(R.id.device_name_edit);

                        Log.d(TAG, "ArrayAdapter new ROW_NAME holder.editText:" + holder.editText);
                        if (currentItem != null) {
                            holder.textView.setText(currentItem.rReference);
                            holder.editText.setText(currentItem.inputString);

                            // Focusing the name field re-arms the PIN warning.
                            holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    showPinMsg = true;
                                }
                            });

                            holder.editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    // Every keystroke copies the whole text into the name row,
                                    // which is where saveDevice reads it.
                                    Items item = listElements.get(ROW_NAME);
                                    item.inputString = s.toString();
                                    Log.d(TAG, "ROW_NAME onTextChanged listElements.size():" + listElements.size());

                                    // Save is enabled only once command rows exist, meaning a
                                    // model with commands is loaded.
                                    if (listElements.size() > ROW_START_CMD) {
                                        Button save_btn = (Button) findViewById((R.id.save_btn));
                                        save_btn.setEnabled(true);
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                }
                            });
                        }
                    } break;
                    // The number row works like the name row but sets a phone keyboard and writes
                    // to the number row.
                    case ROW_NUMBER: {
                        holder.rowNumber = ROW_NUMBER;
                        row = inflat.inflate(R.layout.row_device_input_phone_box, null);
                        holder.textView = (TextView) row.findViewById(R.id.device_label);
                        holder.editText = (EditText) row.findViewById(R.id.device_phone_edit);

                        if (currentItem != null) {
                            holder.textView.setText(currentItem.rReference);
                            holder.editText.setText(currentItem.inputString);
                            holder.editText.setInputType(InputType.TYPE_CLASS_PHONE);

                            holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    showPinMsg = true;
                                }
                            });

                            holder.editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    Items item = listElements.get(ROW_NUMBER);
                                    item.inputString = s.toString();
                                    Log.d(TAG, "ROW_NUMBER onTextChanged listElements.size():" + listElements.size());

                                    if (listElements.size() > ROW_START_CMD) {
                                        Button save_btn = (Button) findViewById((R.id.save_btn));
                                        save_btn.setEnabled(true);
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                }
                            });
                        }
                    } break;
                    case ROW_PIN:
                    {
                        holder.rowNumber = ROW_PIN;
                        row = inflat.inflate(R.layout.row_device_input_pin_box, null);
                        holder.textView = (TextView) row.findViewById(R.id.device_label);
                        holder.editText = (EditText) row.findViewById(R.id.device_pin_edit);

                        if (currentItem != null)
                        {
                            holder.textView.setText(currentItem.rReference);
                            holder.editText.setText(currentItem.inputString);

                            // Shows the dialogPinFocusTxt warning the first time the PIN field
                            // gains focus while a model is set. The positive button only closes
                            // the dialog, leaving focus in the field and showPinMsg false, so the
                            // dialog does not reappear until something re-arms it.
                            holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {

                                    Items modelItem = listElements.get(ROW_MODEL);
                                    String model = modelItem.inputString;

                                    // With the placeholder still in the model row there are no
                                    // commands yet, so no warning is shown.
                                    if (hasFocus && showPinMsg && !(model.equals(nullModel)))
                                    {
                                        showPinMsg = false;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.myAlertDialogStyle);
                                        builder.setTitle(R.string.dialogTitleTxt);
                                        builder.setMessage(R.string.dialogPinFocusTxt);
                                        builder.setCancelable(true);
                                        builder.setPositiveButton(R.string.dialogDeleteYesTxt, null);
                                        builder.setNegativeButton(R.string.dialogDeleteNoTxt,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        //importante per la gestione di che ha il focus del texxt in fase di cambiamento PIN
                                                        EditText pinEdit = (EditText) findViewById(R.id.device_pin_edit);
                                                        if (pinEdit != null) {
                                                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imm.hideSoftInputFromWindow(pinEdit.getWindowToken(), 0);
                                                            pinEdit.clearFocus();
                                                        }
                                                        showPinMsg = true;
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                }
                            });

                            holder.editText.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void onTextChanged(CharSequence s, int start,
                                                          int before, int count) {
                                    // Copies the PIN text into its row on every keystroke, as for
                                    // the name.
                                    Items item = listElements.get(ROW_PIN);
                                    item.inputString = s.toString();

                                    Log.d(TAG,"PIN onTextChanged listElements.size():" + listElements.size());

                                    if(listElements.size() > ROW_START_CMD)
                                    {
                                        Button save_btn = (Button) findViewById((R.id.save_btn));
                                        save_btn.setEnabled(true);
                                    }

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count,
                                                              int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Rebuilds each command's SMS message as the PIN followed by
                                    // the command text; for example, PIN "1234" with command "X1"
                                    // gives "1234X1", and an empty PIN leaves just "X1". The
                                    // copied list holds the same Items objects, so the commands
                                    // inside listElements are the ones updated.
                                    if(listElements.size() > ROW_START_CMD)
                                    {
                                        ArrayList<Items> cmdList = new ArrayList<Items>(listElements.subList(ROW_START_CMD, Math.min(16, listElements.size())));
                                        String pin = s.toString();

                                        for(Items myItem: cmdList)
                                        {
                                            Log.d(TAG,"PIN afterTextChanged comand:" + myItem.command);
                                            myItem.command.message = (pin.length() > 0 ? pin : "") + myItem.command.command;
                                        }
                                    }
                                }
                            });
                        }
                    } break;
                    case ROW_MODEL: {
                        // textView2 shows the chosen model or the placeholder; a tap on this row
                        // is handled in onListItemClick.
                        row = inflat.inflate(R.layout.row_device_picker_model_box, null);
                        holder.textView = (TextView) row.findViewById(R.id.dev_model);
                        holder.textView2 = (TextView) row.findViewById(R.id.dev_model_piker);

                        if (currentItem != null) {
                            holder.textView.setText(currentItem.rReference);
                            holder.textView2.setText(currentItem.inputString);
                        }
                        holder.rowNumber = ROW_MODEL;
                    } break;
                    case ROW_TITLE_CMD: {
                        row = inflat.inflate(R.layout.row_device_cmd_txt_box, null);
                        holder.textView = (TextView) row.findViewById(R.id.comandText);
                        if (currentItem != null)
                            holder.textView.setText(currentItem.rReference);

                        holder.textView2 = (TextView) row.findViewById(R.id.empty_model);
                        // The empty_model note shows only while no command rows follow, and the
                        // delete button shows only for a stored device.
                        if (items.size() > ROW_START_CMD)
                            holder.textView2.setVisibility(View.GONE);
                        else
                            holder.textView2.setVisibility(View.VISIBLE);

                        holder.button = (Button) row.findViewById(R.id.delete_btn);
                        if (deviceFromActivity == null)
                            holder.button.setVisibility(View.GONE);
                        else
                            holder.button.setVisibility(View.VISIBLE);

                        holder.rowNumber = ROW_TITLE_CMD;
                    } break;
                    // The ten command positions, 6 to 15, share one layout.
                    case ROW_START_CMD:
                    case ROW_START_CMD + 1:
                    case ROW_START_CMD + 2:
                    case ROW_START_CMD + 3:
                    case ROW_START_CMD + 4:
                    case ROW_START_CMD + 5:
                    case ROW_START_CMD + 6:
                    case ROW_START_CMD + 7:
                    case ROW_START_CMD + 8:
                    case ROW_START_CMD + 9:
                    {
                        holder.rowNumber = ROW_START_CMD;
                        row = inflat.inflate(R.layout.row_device_command_list, null);
                        holder.textView = (TextView) row.findViewById(R.id.listText);
                        holder.switchView = (SwitchCompat) row.findViewById(R.id.switchCommand);
                        // Before Lollipop the switch thumb and track are tinted by hand: the state
                        // list maps unchecked to the off colour and checked to the on colour, and
                        // the track uses the translucent variants.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            int[][] states = new int[][]{
                                    new int[]{-android.R.attr.state_checked},
                                    new int[]{android.R.attr.state_checked}

                            };
                            int[] thumbColors = new int[]{
                                    offColor ,
                                    onColor
                            };

                            int[] trackColors = new int[]{
                                    offColor30,
                                    onColor30
                            };

                            DrawableCompat.setTintList(DrawableCompat.wrap(holder.switchView.getThumbDrawable()),
                                    new ColorStateList(states, thumbColors));
                            DrawableCompat.setTintList(DrawableCompat.wrap(holder.switchView.getTrackDrawable()),
                                    new ColorStateList(states, trackColors));
                        }
                        if (currentItem != null) {

                            holder.textView.setText(currentItem.command.label);
                            holder.command = currentItem.command;
                            holder.switchView.setChecked(holder.command.isEnabled);
                            // The label is drawn in the normal colour when the command is enabled
                            // and in grey otherwise.
                            if (holder.command.isEnabled)
                                holder.textView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_char));
                            else
                                holder.textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_char));

                            holder.switchView.setOnCheckedChangeListener(new CustomOnCheckedChangeListener(currentItem.command));
                        }
                    } break;
                }

                row.setTag(holder);

            }
            else
            {
                // Recycled row: after the first bind only the model name, the title row's
                // visibility and the command rows can change. The name, number and PIN rows keep
                // whatever text their own EditText holds.
                holder = (ViewHolder) row.getTag();
                switch(type)
                {
                    case ROW_MODEL:
                    {
                        holder.textView2.setText(currentItem.inputString);
                    } break;
                    case ROW_TITLE_CMD:
                    {
                        holder.textView2 = (TextView) row.findViewById(R.id.empty_model);
                        if (items.size() > ROW_START_CMD)
                            holder.textView2.setVisibility(View.GONE);
                        else
                            holder.textView2.setVisibility(View.VISIBLE);

                        holder.button = (Button) row.findViewById(R.id.delete_btn);

                        if (deviceFromActivity == null)
                            holder.button.setVisibility(View.GONE);
                        else
                            holder.button.setVisibility(View.VISIBLE);

                    } break;
                    case ROW_START_CMD:
                    case ROW_START_CMD + 1:
                    case ROW_START_CMD + 2:
                    case ROW_START_CMD + 3:
                    case ROW_START_CMD + 4:
                    case ROW_START_CMD + 5:
                    case ROW_START_CMD + 6:
                    case ROW_START_CMD + 7:
                    case ROW_START_CMD + 8:
                    case ROW_START_CMD + 9:
                    {
                        if (currentItem != null) {
                            // The old listener is detached before setChecked, so restoring the
                            // stored state does not fire it and mark the command and the form as
                            // changed.
                            holder.switchView.setOnCheckedChangeListener(null);
                            holder.command = currentItem.command;
                            holder.textView.setText(currentItem.command.label);
                            holder.switchView.setChecked(holder.command.isEnabled);

                            if (holder.command.isEnabled)
                                holder.textView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_char));
                            else
                                holder.textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_char));

                            // perché è una recycled view
                            holder.switchView.setOnCheckedChangeListener(new CustomOnCheckedChangeListener(currentItem.command));
                        }
                    } break;
                }
            }
            return row;
        }
    }

    /**
     * Button handler that closes the screen without saving.
     */
    public void goBackToSetting(View v)
    {
        finish();
    }

    /**
     * Asks for confirmation before deleting, and closes the screen only if DBHelper reports the
     * delete succeeded; the neutral button just dismisses the dialog. It does nothing for a new
     * device.
     */
    public void deleteDevice(View v)
    {
        Log.d(TAG,"deleteDevice");
        if(deviceFromActivity != null)
        {
            //MessageBox
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.myAlertDialogStyle);
            builder.setTitle(R.string.dialogTitleTxt);
            builder.setMessage(R.string.dialogDeleteTxt);
            builder.setCancelable(true);
            builder.setPositiveButton(
                    R.string.dialogDeleteYesTxt,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(mydb.deleteDevice(deviceFromActivity._id))
                                finish();
                        }
                    });
            builder.setNeutralButton(R.string.dialogDeleteNoTxt,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Reads every value from listElements, not from the views. It saves only when there are
     * exactly ten command rows, a non-empty name and a non-empty phone number, and every enabled
     * command has a description. Otherwise it shows an error dialog and keeps the screen open.
     */
    public void saveDevice(View v)
    {
        Log.d(TAG,"saveDevice");
        String name = listElements.get(ROW_NAME).inputString;
        String phone = listElements.get(ROW_NUMBER).inputString;
        String pin = listElements.get(ROW_PIN).inputString;
        String model = listElements.get(ROW_MODEL).inputString;
        // Holds at most ten rows, at positions 6 to 15. A model that defines fewer commands gives
        // fewer rows; with eight, for example, the size check below fails and dialogSaveTxt is
        // shown.
        ArrayList<Items> commandToSave = new ArrayList<Items>(listElements.subList(ROW_START_CMD, Math.min(16, listElements.size())));

        Log.d(TAG,"saveDevice  commandToSave.size()=" + commandToSave.size() + " name.length()=" + name.length() + " phone.length()=" + phone.length());

        // An existing device opened in onCreate always has ten rows, so for it this check turns
        // only on the name and phone number.
        if(commandToSave.size() == 10 && name.length() > 0 && phone.length() > 0)
        {
            Command[] commands = new Command[10];
            int index = 0;

            for(Items myItem: commandToSave)
            {
                commands[index] = myItem.command;

                // A single enabled command without a description stops the whole save with
                // commandDescriptionErr; disabled commands may have empty labels.
                if((myItem.command.label == null || myItem.command.label.length() == 0) &&
                        myItem.command.isEnabled)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.myAlertDialogStyle);
                    builder.setMessage(R.string.commandDescriptionErr);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.dialogTitleTxt);

                    builder.setNegativeButton(getResources().getString(R.string.dialogSaveCancelTxt), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }

                index++;
            }

            // Passes -1 as the id for a new device and the stored id for an existing one; the
            // returned id is only logged.
            long saved_id = mydb.saveDevice((deviceFromActivity == null ? -1 : deviceFromActivity._id),
                                        name, model, pin, phone, commands);
            Log.d(TAG,"saveDevice call  mydb.saveDevice name:" + name + " phone:" + phone +
                    " model:" + model + " _id:" + saved_id);
            finish();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.myAlertDialogStyle);
            builder.setMessage(R.string.dialogSaveTxt);
            builder.setCancelable(true);
            builder.setTitle(R.string.dialogTitleTxt);

            builder.setNegativeButton(getResources().getString(R.string.dialogSaveCancelTxt),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.d(TAG, "onListItemClick id: " + id  +" position: " + position);

        // The model row opens the model picker.
        if(position == ROW_MODEL)
        {
            // Focus is dropped from any text field before a dialog opens over the form.
            if (getCurrentFocus() != null)
                getCurrentFocus().clearFocus();

            Log.d(TAG,"selectModel");
            // With no model chosen yet, the picker opens directly. Otherwise a confirmation comes
            // first, because picking a model replaces all the command rows.
            if(nullModel.equals(listElements.get(ROW_MODEL).inputString))
            {
                createSelectModelPicker(this);
            }
            else
            {
                //MessageBox
                AlertDialog.Builder messageBox = new AlertDialog.Builder(this,R.style.myAlertDialogStyle);
                messageBox.setTitle(R.string.dialogTitleTxt);
                messageBox.setMessage(R.string.dialogPinFocusTxt);
                messageBox.setCancelable(true);

                messageBox.setPositiveButton(
                        R.string.dialogDeleteYesTxt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                createSelectModelPicker(DeviceActivity.this);

                                dialog.dismiss();
                            }
                        });
                messageBox.setNeutralButton(R.string.dialogDeleteNoTxt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = messageBox.create();
                alert.show();
            }
        }

        // Command rows open CommandActivity only when the command is enabled. onActivityResult
        // maps the returned order back to position order + ROW_TITLE_CMD, so a command with order
        // 1 has to sit at position 6.
        if(position >= ROW_START_CMD)
        {
            showPinMsg = true;
            saveDataOnList();
            Items item = listElements.get(position);
            if(item.command.isEnabled)
            {
                Log.d(TAG, "onListItemClick item.command: " + item.command);
                Intent intent = new Intent(this, CommandActivity.class);
                intent.putExtra("description", item.command.label);
                intent.putExtra("sms_text", item.command.message);
                intent.putExtra("order", item.command.order);
                startActivityForResult(intent, COMMAND_REQUEST);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActivityResult");
        if (requestCode == COMMAND_REQUEST) {
            if (resultCode == RESULT_OK) {

                String commandDescription = data.getStringExtra("description");
                String commandSms = data.getStringExtra("sms_text");
                int commandOrder = data.getIntExtra("order", 0);

                // An order of 0, which is also the default when the extra is absent, is ignored.
                if(commandOrder > 0 )
                {
                    // For example, order 3 maps to position 8, the third command row.
                    Items item = listElements.get(commandOrder+ROW_TITLE_CMD);
                    item.command.label = commandDescription;
                    item.command.message = commandSms;
                    // This snapshot of the edited command rows is restored by modelSelected if the
                    // stored model is picked again, so it is taken only while that model is shown.
                    // It holds the same Items objects, not copies.
                    if(deviceFromActivity != null && deviceFromActivity.model.equals(listElements.get(ROW_MODEL).inputString))
                        listChangedCmdElements = new ArrayList<Items>(listElements.subList(ROW_START_CMD, Math.min(16, listElements.size())));
                    if(listElements.size() > ROW_START_CMD)
                    {
                        Button save_btn = (Button) findViewById((R.id.save_btn));
                        save_btn.setEnabled(true);
                    }

                    listAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Builds a NumberPicker over modelList, with indices from 0 to size - 1 and the names as
     * labels. Done passes the chosen index to modelSelected, and cancel leaves the form unchanged.
     */
    public void createSelectModelPicker(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.myPickerDialogStyle);
        builder.setTitle(R.string.model);
        final NumberPicker modelPicker= new NumberPicker(builder.getContext());
        final String[] modelNames = modelList.toArray(new String[modelList.size()]);
        modelPicker.setMinValue(0);
        modelPicker.setMaxValue(modelNames.length - 1);
        modelPicker.setDisplayedValues(modelNames);
        // Blocking descendant focus stops the picker's inner text field from taking keyboard
        // input, so a model is chosen only by scrolling.
        modelPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // With wrapping off, the wheel stops at the first and last model.
        modelPicker.setWrapSelectorWheel(false);
        builder.setView(modelPicker);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.dialogDeleteDoneTxt,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int position = modelPicker.getValue();
                        modelSelected(position);
                    dialog.dismiss();
                }
        });
        builder.setNeutralButton(R.string.cancel_btn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Replaces the command rows for the model at this index while keeping the name, number and PIN
     * rows. Choosing the device's stored model restores either the snapshot taken in
     * onActivityResult or fresh copies of the stored commands; any other model loads its command
     * templates from ModelReader.
     */
    public void modelSelected(int position)
    {
        Log.d(TAG, "modelSelected position: " + position);
        Items singelListElement = null;
        String model = modelList.get(position);
        // Drops the old command rows; the fixed rows are kept as the same objects.
        resetListElements();
        listElements.get(ROW_MODEL).inputString = model;
        showPinMsg = true;

        if(deviceFromActivity != null && model.equals(deviceFromActivity.model))
        {
            // The snapshot is used once and then cleared, so choosing the stored model a second
            // time falls back to the stored commands.
            if(listChangedCmdElements != null)
            {
                listElements.addAll(listChangedCmdElements);
                listChangedCmdElements = null;
            }
            else
            {
                for(int i = 0; i < 10; i++)
                {
                    singelListElement = new Items(ROW_START_CMD,
                            new Command(deviceFromActivity.commands[i]));
                    listElements.add(singelListElement);
                }
            }
        }
        else
        {
            cmdHash = modelReader.getComandListByModel(model);
            // Keys "1" to "10" are tried in order and missing keys are skipped, so a model with
            // fewer commands gives fewer rows and saveDevice will refuse to save.
            for(int i = 1; i <= 10; i++)
            {
                Command cmd;
                String key = "" + i;
                String pin = listElements.get(ROW_PIN).inputString;

                if(cmdHash.containsKey(key))
                {
                    // A copy, so edits to this device stay out of ModelReader's cached commands.
                    cmd = new Command(cmdHash.get(key));
                    // The message is the current PIN followed by the command text, the same rule
                    // the PIN watcher applies as the PIN changes.
                    cmd.message = (pin.length() > 0 ? pin : "") + cmd.command;
                    Log.d(TAG, "PIN UPDATE command:" + cmd);
                    // A command starts enabled only when it has a non-empty label.
                    if(cmd.label != null && cmd.label.length() > 0)
                        cmd.isEnabled = true;

                    singelListElement = new Items(ROW_START_CMD, cmd);
                    listElements.add(singelListElement);
                }
            }

        }

        // Save becomes enabled whenever the chosen model produced at least one command row.
        if(listElements.size() > ROW_START_CMD)
        {
            Button save_btn = (Button) findViewById((R.id.save_btn));
            save_btn.setEnabled(true);
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Linear search through modelList that returns the index of the matching name.
     */
    private int getModelPosition(String model)
    {
        int i = 0;
        while(i < modelList.size())
        {
            if(model.equals(modelList.get(i)))
                return i;

            ++i;
        }
        // A name that is not found returns 0, which cannot be told apart from the first model.
        return 0;
    }
}
