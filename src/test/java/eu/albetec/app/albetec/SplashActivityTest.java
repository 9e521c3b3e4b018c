/*
 * Starts the launcher screen and checks two things. The database file albetec.db then holds the
 * devices and commands tables. After a delay, the key activation screen is started.
 */
package eu.albetec.app.albetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the launcher creates the database and, after the splash time, goes to the key
 * activation screen while nothing is activated.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherCreatesDatabaseAndGoesToKeyScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class).setup();

        // Read-only, so the check itself creates nothing.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("albetec.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name IN ('devices', 'commands')", null);
        // Both table names must be present.
        assertEquals(2, tables.getCount());
        tables.close();
        db.close();

        Intent next = null;
        // Polls every 100 ms, up to 10 seconds of real time, for the screen that the splash
        // starts.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("nothing started after the splash time", next);
        assertEquals(GlmKeyActiveActivity.class.getName(), next.getComponent().getClassName());
    }
}
