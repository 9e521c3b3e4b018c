/*
 * Checks the settings list: one row per stored device, plus a final button that adds a device
 * while fewer than ten are stored. A device row opens DeviceActivity with that device's id, and
 * the button opens it with id 0 for a new device.
 */
package eu.albetec.app.albetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingActivityTest {

    private static Intent deviceScreenStartedBy(SettingActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only DeviceActivity may be started, and the intent is returned so that its extras can be
        // checked.
        assertEquals(DeviceActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void listsDevicesAndOpensEditor() {
        Ui.storeDevice("Gate", "+39111", "1234", "GSM-1R");
        long garage = Ui.storeDevice("Garage", "+39222", "0000", "GSM-2R");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = activity.getListView();
        // Two devices plus the new-device button row.
        assertEquals(3, list.getCount());
        assertEquals("Garage", ((TextView) Ui.row(list, 1).findViewById(R.id.listText)).getText().toString());

        ((Button) Ui.row(list, 2)).performClick();
        // The default -1 makes a missing extra fail. Id 0 asks for a new device.
        assertEquals(0L, deviceScreenStartedBy(activity).getLongExtra("DEVICE_ID", -1));

        Ui.tapRow(list, 1);
        // A device row passes that device's id.
        assertEquals(garage, deviceScreenStartedBy(activity).getLongExtra("DEVICE_ID", -1));

        Ui.click(activity, R.string.back_btn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tenDevicesLeaveNoNewDeviceRow() {
        for (int i = 0; i < 10; i++) {
            Ui.storeDevice("Device " + i, "+39" + i, "", "GSM-1R");
        }
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With ten devices there are ten rows and no new-device button.
        assertEquals(10, activity.getListView().getCount());
    }
}
