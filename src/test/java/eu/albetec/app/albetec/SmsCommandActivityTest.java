/*
 * Checks the SMS screen for a stored device. It lists only the enabled commands, asks for
 * confirmation with the command's label in the title, and on yes starts an ACTION_SENDTO intent to
 * smsto:<phone> with the stored message as sms_body. No starts nothing. When no app can take the
 * intent, a failure toast is shown.
 */
package eu.albetec.app.albetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SmsCommandActivityTest {

    private static SmsCommandActivity start() {
        // Commands 1 and 3 are enabled, with messages PIN + "C" + number.
        long id = Ui.storeDevice("Gate", "+39111", "1234", "GSM-1R", true, false, true);
        return Robolectric.buildActivity(SmsCommandActivity.class,
                new Intent().putExtra("device_id", id)).setup().get();
    }

    @Test
    public void sendsChosenCommandAsSms() {
        SmsCommandActivity activity = start();
        assertEquals("Gate", Ui.text(activity.findViewById(R.id.device_name_label)));
        ListView list = activity.getListView();
        // Command 2 is disabled, so only two rows are shown.
        assertEquals(2, list.getCount());
        assertEquals("cmd1", Ui.text(Ui.row(list, 0)));
        assertEquals("cmd3", Ui.text(Ui.row(list, 1)));

        Ui.tapRow(list, 1);
        assertEquals(activity.getString(R.string.dialogSmsTxt),
                Ui.dialogMessage());
        Ui.press(DialogInterface.BUTTON_POSITIVE);

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        assertEquals("+39111", sms.getData().getSchemeSpecificPart());
        // The body is the stored message, 1234 plus C3.
        assertEquals("1234C3", sms.getStringExtra("sms_body"));
    }

    @Test
    public void titleNamesCommandAndNoSendsNothing() {
        SmsCommandActivity activity = start();
        Ui.tapRow(activity.getListView(), 0);
        // The title is the subtitle text followed by the command label.
        assertEquals(activity.getString(R.string.dialogSmsSubTitleTxt) + " cmd1",
                Ui.text(Ui.latestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)));
        Ui.press(DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noSmsAppShowsFailureToast() {
        SmsCommandActivity activity = start();
        // Makes a start with no app to resolve the intent throw, as on a device with no SMS app.
        shadowOf(activity.getApplication()).checkActivities(true);
        Ui.tapRow(activity.getListView(), 0);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.dialogFailureSmsToastTxt), ShadowToast.getTextOfLatestToast());
    }
}
