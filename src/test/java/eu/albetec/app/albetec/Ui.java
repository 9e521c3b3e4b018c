package eu.albetec.app.albetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import eu.albetec.app.albetec.db.Command;
import eu.albetec.app.albetec.db.DBHelper;
import eu.albetec.app.albetec.db.ModelReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.Predicate;

/** Test helpers: drive the screens through their own views and dialogs. */
final class Ui {
    private Ui() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view at a list position; the tests run on a tall screen, so every row is laid out. */
    static View row(ListView list, int position) {
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The message of the latest shown dialog. */
    static String dialogMessage() {
        return text(latestDialog().findViewById(android.R.id.message));
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest shown AlertDialog. */
    static void press(int which) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) latestDialog();
        dialog.getButton(which).performClick();
        idle();
    }

    static NumberPicker picker() {
        return (NumberPicker) find(latestDialog().getWindow().getDecorView(), NumberPicker.class::isInstance);
    }

    /** Clicks the activity's button that shows the given text. */
    static void click(Activity activity, int text) {
        String label = activity.getString(text);
        find(activity.getWindow().getDecorView(),
                v -> v instanceof Button && label.contentEquals(((Button) v).getText())).performClick();
        idle();
    }

    static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Stores a device as DeviceActivity does: ten commands, message = PIN + command text. */
    static long storeDevice(String name, String phone, String pin, String model, boolean... enabled) {
        Command[] commands = new Command[10];
        for (int i = 0; i < 10; i++) {
            commands[i] = new Command(i + 1, "cmd" + (i + 1), pin + "C" + (i + 1),
                    i < enabled.length && enabled[i]);
        }
        return new DBHelper(RuntimeEnvironment.getApplication())
                .saveDevice(-1, name, model, pin, phone, commands);
    }

    /** Makes ModelReader's shared instance the given catalog, as a downloaded file is loaded. */
    static void useCatalog(byte[] json) throws Exception {
        File copy = File.createTempFile("device_list", ".json");
        Files.write(copy.toPath(), json);
        ModelReader.getInstance(RuntimeEnvironment.getApplication().getAssets(), new FileInputStream(copy));
        copy.delete();
    }

    /** Makes ModelReader's shared instance the bundled catalog again, whatever a test loaded. */
    static void useBundledCatalog() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(ModelReader.FILENAME)) {
            useCatalog(in.readAllBytes());
        }
    }
}
