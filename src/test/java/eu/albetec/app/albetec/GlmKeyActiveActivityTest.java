/*
 * Opens the key activation screen twice to show that its 8-character user code is created once,
 * kept in the KeyActivation preferences under userkey, and shown again. It then checks the
 * password rule: the activate button enables only at 8 characters. A wrong password gives a toast,
 * stores isActivated as false, keeps the screen open and starts nothing.
 */
package eu.albetec.app.albetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The licence check: only a wrong password is ever typed here. */
@RunWith(RobolectricTestRunner.class)
public class GlmKeyActiveActivityTest {

    @Test
    public void keepsUserCodeAndRefusesWrongPassword() {
        GlmKeyActiveActivity activity = Robolectric.buildActivity(GlmKeyActiveActivity.class).setup().get();
        String code = ((TextView) activity.findViewById(R.id.usercode_edit)).getText().toString();
        assertEquals(8, code.length());
        SharedPreferences prefs = activity.getSharedPreferences("KeyActivation", 0);
        // The code shown on screen is the one saved in preferences.
        assertEquals(code, prefs.getString("userkey", null));

        // A second screen reads the same preferences and shows the same code instead of making a
        // new one.
        GlmKeyActiveActivity again = Robolectric.buildActivity(GlmKeyActiveActivity.class).setup().get();
        assertEquals(code, ((TextView) again.findViewById(R.id.usercode_edit)).getText().toString());

        TextView activate = activity.findViewById(R.id.activate_btn);
        EditText password = activity.findViewById(R.id.keygen_edit);
        assertFalse(activate.isEnabled());
        password.setText("zzzzzzz");
        // Seven characters leave the button disabled, and eight enable it.
        assertFalse(activate.isEnabled());
        // Not a hexadecimal digit: no valid password has it.
        password.setText("zzzzzzzz");
        assertTrue(activate.isEnabled());

        activate.performClick();
        assertEquals(activity.getString(R.string.novalidpassword), ShadowToast.getTextOfLatestToast());
        // The default is true, so this passes only if isActivated was actually stored as false.
        assertFalse(prefs.getBoolean("isActivated", true));
        assertFalse(activity.isFinishing());
        // Checked on the application so that a start from any context would be seen.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
