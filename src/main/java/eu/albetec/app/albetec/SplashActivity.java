/*
 * Shows the splash layout and makes sure the database exists. After a delay set by a resource, it
 * routes either to the activation screen or to MainActivity. The wait runs on its own thread so
 * the UI thread stays free. When the glmKeyActivation resource is true and the "KeyActivation"
 * preferences do not hold a true "isActivated", that thread opens GlmKeyActiveActivity instead.
 * Either way the splash then finishes.
 */
package eu.albetec.app.albetec;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import eu.albetec.app.albetec.db.DBHelper;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    DBHelper mydb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        //db
        mydb = new DBHelper(this);
        // opens the database so it gets created or upgraded
        mydb.getWritableDatabase();

        Thread delayThread = new Thread(){
            @Override
            public void run() {
                try {
                    // The sleep length in milliseconds comes from the splash_timeout_mills integer
                    // resource.
                    sleep(getResources().getInteger(R.integer.splash_timeout_mills));
                    boolean glmKeyActivation = getResources().getBoolean(R.bool.glmKeyActivation);
                    Log.d(TAG, "glmKeyActivation:"+glmKeyActivation);
                    if(glmKeyActivation){
                        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("KeyActivation", 0);
                        boolean isActivated = sharedPref.getBoolean("isActivated",false);
                        Log.d(TAG, "isActivated:"+isActivated);
                        if(!isActivated){
                            startActivity(new Intent(getApplicationContext(), GlmKeyActiveActivity.class));
                            finish();
                            return;
                        }
                    }

                    Intent  intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        delayThread.start();
    }
}
