/*
 * Drives DeviceActivity the way a user would, through the Ui helpers, and checks what DBHelper
 * stores afterwards. The screen's list always opens with six fixed rows, and row 4 opens the model
 * picker. Once a model is picked, its commands follow from row 6 on, so a ten-command model gives
 * 16 rows. Command edits go through a real CommandActivity built from the intent DeviceActivity
 * asks to start, and the result is fed back by hand. ModelReader keeps one catalog for the whole
 * process, so every test starts from the bundled one.
 */
package eu.albetec.app.albetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import eu.albetec.app.albetec.db.Command;
import eu.albetec.app.albetec.db.DBHelper;
import eu.albetec.app.albetec.db.Device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DeviceActivityTest {
    /**
     * English labels that the bundled GSM-1R model gives, in command order. The last two are
     * empty, and only the first eight are enabled on a new device.
     */
    private static final String[] OPEN_CLOSE = {"Open", "Close", "Status", "Output 1 on", "Output 1 off",
            "Pulse", "Credit", "Reset", "", ""};
    /**
     * Both fields are set again by each open, so a test may open a second screen and drop the
     * first.
     */
    private DeviceActivity activity;
    private ListView list;

    @Before
    public void freshCatalog() throws Exception {
        // Some tests swap ModelReader's shared catalog, so it is reset here before each test runs.
        Ui.useBundledCatalog();
    }

    /**
     * Id 0 means a new device: six rows, an empty-model hint and no delete button. Otherwise the
     * stored device is loaded.
     */
    private void open(long id) {
        activity = Robolectric.buildActivity(DeviceActivity.class,
                new Intent().putExtra("DEVICE_ID", id)).setup().get();
        list = activity.getListView();
    }

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        // Lets any work that the text change posts to the main looper run before the next
        // assertion.
        Ui.idle();
    }

    /** Taps the model row and picks a model; asks first when a model is already set. */
    private void pickModel(String model, boolean asked) {
        Ui.tapRow(list, 4);
        // Once a model is set, changing it first shows a dialogPinFocusTxt confirmation, which
        // must be accepted before the picker appears.
        if (asked) {
            assertEquals(activity.getString(R.string.dialogPinFocusTxt),
                    Ui.dialogMessage());
            Ui.press(DialogInterface.BUTTON_POSITIVE);
        }
        NumberPicker picker = Ui.picker();
        // Selects the model by its position among the displayed names, not by a fixed index.
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(model));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
    }

    private View command(int index) {
        // Command rows come after the six fixed rows, so command 0 is list position 6.
        return Ui.row(list, 6 + index);
    }

    /**
     * Only valid while a model with ten commands is shown. A shorter model would leave some of
     * these positions without a row.
     */
    private String[] labels() {
        String[] labels = new String[10];
        for (int i = 0; i < 10; i++) {
            labels[i] = Ui.text(command(i).findViewById(R.id.listText));
        }
        return labels;
    }

    private void save() {
        // The save button is found by its text, as a user would find it.
        Ui.click(activity, R.string.save_btn);
    }

    private void assertDialog(int message) {
        assertEquals(activity.getString(message), Ui.dialogMessage());
        // A refusal shows a dialog and leaves the screen open, so nothing has been saved or
        // closed.
        assertFalse(activity.isFinishing());
    }

    private Device onlyStoredDevice() {
        Cursor devices = new DBHelper(activity).getDevices();
        // Exactly one device must have been stored. Column 0 of that row is its id, which is used
        // to reload the whole device with its commands.
        assertEquals(1, devices.getCount());
        devices.moveToFirst();
        long id = devices.getLong(0);
        devices.close();
        return new DBHelper(activity).getDeviceById(id);
    }

    @Test
    public void newDeviceTakesModelCommandsAndIsSaved() {
        open(0);
        assertEquals(6, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_model).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.delete_btn).getVisibility());
        type(R.id.device_name_edit, "Gate");
        type(R.id.device_phone_edit, "+39111");
        type(R.id.device_pin_edit, "1234");
        Ui.tapRow(list, 4);
        assertArrayEquals(new String[]{"GSM-1R", "GSM-2R"}, Ui.picker().getDisplayedValues());
        // Confirming without moving the picker takes its first value, GSM-1R.
        Ui.press(DialogInterface.BUTTON_POSITIVE);

        // 6 fixed rows plus the model's 10 commands.
        assertEquals(16, list.getCount());
        assertArrayEquals(OPEN_CLOSE, labels());
        assertTrue(((SwitchCompat) command(0).findViewById(R.id.switchCommand)).isChecked());
        assertFalse(((SwitchCompat) command(8).findViewById(R.id.switchCommand)).isChecked());
        assertTrue(activity.findViewById(R.id.save_btn).isEnabled());
        save();

        assertTrue(activity.isFinishing());
        Device stored = onlyStoredDevice();
        assertEquals("Gate", stored.name);
        assertEquals("+39111", stored.phone);
        assertEquals("1234", stored.pin);
        assertEquals("GSM-1R", stored.model);
        for (int i = 0; i < 10; i++) {
            Command command = stored.commands[i];
            assertEquals(i + 1, command.order);
            assertEquals(OPEN_CLOSE[i], command.label);
            // Commands are stored in order 1 to 10. Only the first eight, the ones with labels,
            // start enabled.
            assertEquals(i < 8, command.isEnabled);
        }
        // The stored message is the PIN followed by the catalog's command text, so PIN 1234 gives
        // 1234#OPEN. The tenth message is the PIN alone.
        assertEquals("1234#OPEN", stored.commands[0].message);
        assertEquals("1234", stored.commands[9].message);
    }

    @Test
    @Config(qualifiers = "it-h2000dp")
    public void italianDeviceTakesItalianDescriptions() {
        // The it qualifier makes the screen take the Italian entries of the same catalog.
        open(0);
        pickModel("GSM-2R", false);
        assertEquals("Uscita 1 on", labels()[0]);
    }

    @Test
    public void saveRefusesMissingFieldsAndUnnamedCommands() {
        open(0);
        type(R.id.device_name_edit, "Gate");
        type(R.id.device_phone_edit, "+39111");
        // Without a model the save button is disabled.
        assertFalse(activity.findViewById(R.id.save_btn).isEnabled());
        // performClick still runs the listener on a disabled view, which is how the refusal dialog
        // can be checked.
        activity.findViewById(R.id.save_btn).performClick();
        assertDialog(R.string.dialogSaveTxt);

        pickModel("GSM-1R", false);
        // With a model picked, an empty name is still refused.
        type(R.id.device_name_edit, "");
        save();
        assertDialog(R.string.dialogSaveTxt);

        type(R.id.device_name_edit, "Gate");
        // Enabling command 9, whose label is empty, makes save refuse with commandDescriptionErr.
        command(8).findViewById(R.id.switchCommand).performClick();
        save();
        assertDialog(R.string.commandDescriptionErr);
        assertEquals(0, new DBHelper(activity).getDevices().getCount());
    }

    @Test
    public void modelWithFewerThanTenCommandsTakesPinAndEditsButIsNotSaved() throws Exception {
        // Builds a catalog holding one model, Short, with keys 1 to 9. Each key has only an
        // English description and command.
        StringBuilder json = new StringBuilder("[{\"nome\":\"Short\"");
        for (int i = 1; i <= 9; i++) {
            json.append(",\"").append(i).append("\":{\"en\":{\"descrizione\":\"d\",\"comando\":\"c\"}}");
        }
        Ui.useCatalog(json.append("}]").toString().getBytes(StandardCharsets.UTF_8));
        open(0);
        type(R.id.device_name_edit, "Gate");
        type(R.id.device_phone_edit, "+39111");
        pickModel("Short", false);
        // 6 fixed rows plus 9 commands.
        assertEquals(15, list.getCount());
        type(R.id.device_pin_edit, "1234");
        saveCommand(editCommand(0), "Mine", "1234c");
        assertEquals("Mine", Ui.text(command(0).findViewById(R.id.listText)));
        save();
        // Editing works, but a model with fewer than ten commands cannot be saved.
        assertDialog(R.string.dialogSaveTxt);
        assertEquals(0, new DBHelper(activity).getDevices().getCount());
    }

    @Test
    public void editedDeviceTakesNewPinAndDisabledCommand() {
        // Ui.storeDevice gives labels cmd1 to cmd10 and messages PIN + "C" + number. Here only the
        // first three commands are enabled.
        long id = Ui.storeDevice("Gate", "+39111", "1234", "GSM-1R", true, true, true);
        open(id);
        assertEquals("Gate", Ui.text(activity.findViewById(R.id.device_name_edit)));
        assertEquals("GSM-1R", Ui.text(activity.findViewById(R.id.dev_model_piker)));
        // A stored model hides the empty-model hint.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_model).getVisibility());
        assertEquals("cmd2", labels()[1]);

        type(R.id.device_pin_edit, "9999");
        // Switching a command off grays its label.
        command(1).findViewById(R.id.switchCommand).performClick();
        Ui.idle();
        assertEquals(ContextCompat.getColor(activity, R.color.gray_char),
                ((TextView) command(1).findViewById(R.id.listText)).getCurrentTextColor());
        save();

        Device stored = new DBHelper(activity).getDeviceById(id);
        assertEquals("9999", stored.pin);
        // The stored messages were 1234C1 and so on. After the PIN change, the saved ones are
        // rebuilt as the new PIN plus the catalog text, as for a new device.
        assertEquals("9999#OPEN", stored.commands[0].message);
        assertEquals("9999", stored.commands[9].message);
        assertTrue(stored.commands[0].isEnabled);
        assertFalse(stored.commands[1].isEnabled);
    }

    @Test
    public void pickingStoredModelAgainRestoresItsCommands() {
        long id = Ui.storeDevice("Gate", "+39111", "1234", "GSM-1R", true, true);
        open(id);
        // Command 2 is turned off, then the model changes twice.
        command(1).findViewById(R.id.switchCommand).performClick();
        pickModel("GSM-2R", true);
        assertEquals("Output 1 on", labels()[0]);
        // An edit made while GSM-2R is shown.
        saveCommand(editCommand(0), "Mine", "X");
        pickModel("GSM-1R", true);
        // Going back to the stored model brings back the stored commands. The GSM-2R edit and the
        // switched-off command 2 are both discarded.
        assertEquals("cmd1", labels()[0]);
        assertTrue(((SwitchCompat) command(1).findViewById(R.id.switchCommand)).isChecked());
    }

    @Test
    public void deleteAsksAndRemovesDevice() {
        long id = Ui.storeDevice("Gate", "+39111", "1234", "GSM-1R", true);
        open(id);
        Ui.click(activity, R.string.delete_btn);
        assertDialog(R.string.dialogDeleteTxt);
        // Neutral cancels: the device stays stored and the screen stays open.
        Ui.press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(activity.isFinishing());
        assertEquals("Gate", new DBHelper(activity).getDeviceById(id).name);

        Ui.click(activity, R.string.delete_btn);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(new DBHelper(activity).getDeviceById(id));
        // Deleting the device also leaves none of its commands in the database.
        assertEquals(0, new DBHelper(activity).getActiveCommandsByDeviceId(id).getCount());
    }

    /** Taps a command row and starts the CommandActivity that the tap asked for. */
    private CommandActivity editCommand(int index) {
        Ui.tapRow(list, 6 + index);
        // Peek leaves the request queued so that saveCommand can take it later and answer that
        // exact request.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CommandActivity.class, intent).setup().get();
    }

    private void saveCommand(CommandActivity editor, String description, String sms) {
        ((EditText) editor.findViewById(R.id.cmd_description_edit)).setText(description);
        ((EditText) editor.findViewById(R.id.cmd_smstxt_edit)).setText(sms);
        Ui.click(editor, R.string.save_btn);
        // Takes the queued request so that the result is delivered for its request code.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Hands the editor's result intent back to DeviceActivity, as the system would.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        Ui.idle();
    }

    @Test
    public void commandEditorChangesCommand() {
        long id = Ui.storeDevice("Gate", "+39111", "1234", "GSM-1R", true, true, true);
        open(id);
        CommandActivity editor = editCommand(2);
        // The editor title numbers commands from 1, so index 2 shows "3".
        assertEquals(activity.getString(R.string.command) + " 3", Ui.text(editor.findViewById(R.id.dispCmdText)));
        assertEquals("cmd3", Ui.text(editor.findViewById(R.id.cmd_description_edit)));
        // The stored message, PIN 1234 plus C3.
        assertEquals("1234C3", Ui.text(editor.findViewById(R.id.cmd_smstxt_edit)));

        saveCommand(editor, "Lights", "1234LIGHT");
        assertTrue(editor.isFinishing());
        assertEquals("Lights", labels()[2]);
        save();
        Command stored = new DBHelper(activity).getDeviceById(id).commands[2];
        assertEquals("Lights", stored.label);
        assertEquals("1234LIGHT", stored.message);
    }

    @Test
    public void commandEditorRefusesEmptyDescriptionAndBackChangesNothing() {
        // Only command 1 is enabled, and command 2 is not.
        long id = Ui.storeDevice("Gate", "+39111", "1234", "GSM-1R", true, false);
        open(id);
        CommandActivity editor = editCommand(0);
        ((EditText) editor.findViewById(R.id.cmd_description_edit)).setText("");
        Ui.click(editor, R.string.save_btn);
        assertEquals(editor.getString(R.string.commandDescriptionErr),
                Ui.dialogMessage());
        // An empty description is refused with a dialog, and the editor stays open.
        assertFalse(editor.isFinishing());

        Ui.click(editor, R.string.back_btn);
        // Back finishes the editor with RESULT_CANCELED, and the label stays as it was.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        assertEquals("cmd1", labels()[0]);

        // Clears the request still queued from editCommand, so the next check sees only new
        // requests.
        shadowOf(activity).getNextStartedActivityForResult();
        Ui.tapRow(list, 7);
        // Row 7 is command 2, which is disabled, so tapping it opens no editor.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void editsOfOneDeviceStayOutOfTheCatalog() {
        open(0);
        pickModel("GSM-1R", false);
        saveCommand(editCommand(0), "Mine", "X");
        assertEquals("Mine", labels()[0]);

        // A second new-device screen shows the catalog's labels again. The edit lived only in the
        // first screen, not in ModelReader's shared catalog.
        open(0);
        pickModel("GSM-1R", false);
        assertArrayEquals(OPEN_CLOSE, labels());
    }
}
