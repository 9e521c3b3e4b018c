/*
 * Gates the app behind a one-time activation. A random eight-character user key is created once,
 * kept in the "KeyActivation" preferences and shown to the user, and the password typed into the
 * field must equal a value that calculatePassword derives from that key. The text watcher enables
 * the activate button only once at least eight characters are typed. activeDevice recomputes the
 * expected password from the stored key; on a match it sets "isActivated" and opens MainActivity,
 * otherwise it shows a toast. SplashActivity reads that same flag to decide whether to show this
 * screen.
 */
package eu.albetec.app.albetec;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class GlmKeyActiveActivity extends AppCompatActivity {
    private static final String TAG = "GlmKeyActiveActivity";
    private Button avtivateButton = null;
    private EditText passwordText = null;
    /**
     * Length of the generated password and the input length needed before the activate button is
     * enabled.
     */
    private final int PASSWORDLEN = 8;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glm_key_active);

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("KeyActivation", 0);
        String userkey = sharedPref.getString("userkey",null);
        //generate userkey
        if(userkey==null) {
            // Removing the dashes leaves the UUID's 32 hex digits, so taking the first eight
            // characters is always possible.
            userkey = UUID.randomUUID().toString().toLowerCase().replace("-", "").replace("o", "0").replace("l", "1").substring(0, 8);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("userkey", userkey);
            editor.putBoolean("isActivated", false);
            // commit writes synchronously, so the key is stored before activeDevice reads it back
            // from the preferences.
            editor.commit();
        }
        ((TextView)findViewById(R.id.usercode_edit)).setText(userkey);

        avtivateButton = findViewById(R.id.activate_btn);
        passwordText = findViewById(R.id.keygen_edit);
        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged s:"+s);
                if(s.length()>=PASSWORDLEN){
                    avtivateButton.setEnabled(true);
                }else{
                    avtivateButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // The result is discarded here; activeDevice recomputes the expected password on every
        // attempt.
        calculatePassword(userkey);
    }

    public void activeDevice(View view){
        // Input is lower-cased because the expected password is built from lower-case hex digits,
        // so typing it in upper case still matches.
        String password = (passwordText.getText()!= null)? passwordText.getText().toString().toLowerCase():"";
        //check password
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("KeyActivation", 0);
        String userkey = sharedPref.getString("userkey",null);
        String generate_password = calculatePassword(userkey);
        if( password!=null && password.equals(generate_password) ){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("password", userkey);
            editor.putBoolean("isActivated",true);
            editor.commit();
            //starting Main App
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }else {
            Toast.makeText(this, getText(R.string.novalidpassword), Toast.LENGTH_SHORT).show();
        }

    }
    private String calculatePassword(String userKey){
        String password = null;
        try{
            // The first character's code modulo 4 picks how many times, 0 to 3, the reversed key
            // is appended before hashing. For example, a key starting with 'a' (97) gives 1, so
            // SHA-1 runs over the key followed by its reverse.
            int mod = (int)userKey.charAt(0);
            int operation = mod %4;
            String userKeyReverse = new StringBuilder(userKey).reverse().toString();

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            StringBuffer buf = new StringBuffer(userKey);
            for(int a=0; a<operation; a++){
                buf.append(userKeyReverse);
            }
            byte[] thedigest = md.digest(buf.toString().getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < thedigest.length; i++) {
                // OR-ing with 0x100 forces a three-digit hex string, so substring(1,3) yields
                // exactly two zero-padded digits per byte; for example, byte 0x0a becomes "10a"
                // and then "0a".
                hexString.append(Integer.toHexString((thedigest[i] & 0xff) | 0x100).substring(1,3));
            }

            // Only the first eight of the 40 hex digits of the SHA-1 digest are kept as the
            // password.
            password = hexString.substring(0,PASSWORDLEN);
            password = password.toLowerCase().replace("-", "").replace("o", "0").replace("l", "1");
        }catch (NoSuchAlgorithmException ne){
            Log.e(TAG,"NoSuchAlgorithmException:",ne);
        }
        // Stays null if SHA-1 is unavailable, and then no input can equal it in activeDevice.
        return password;
    }
}
