/*
 * Loads a JSON array of device model definitions, either from a given file stream or from the
 * bundled asset, and turns a chosen model into Command objects. getInstance picks the source and
 * stores the result in a shared static field. getModelList returns each object's "nome".
 * getComandListByModel finds a model by that name and builds ten commands in Italian or English
 * depending on the locale, caching each map per model in hashModelli. hashModelli is non-null only
 * when the text parsed as an array of objects.
 */
package eu.albetec.app.albetec.db;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelReader {

    /**
     * Asset file read when no usable file stream is given.
     */
    public static final String FILENAME = "device_list.json";
    public static final String FILENAME_FROM_URL = "device_list_url.json";

    /**
     * Shared reader; it is replaced on every getInstance call, and the constructor also clears it
     * when the text is not JSON.
     */
    private static ModelReader instance = null;
    /**
     * Top-level model objects; null until the text parses as a JSON array.
     */
    private JSONObject[] arrayObj = null;
    /**
     * Per-model command maps keyed by model name. Being non-null also signals that parsing
     * succeeded.
     */
    private HashMap<String, HashMap<String, Command>> hashModelli = null;

    private static final String TAG = "ModelReader";

    /**
     * Lines are joined without newlines. The reader is closed in finally even when a read fails,
     * in which case only the text read so far is parsed.
     */
    protected ModelReader(BufferedReader br){
        StringBuilder data = new StringBuilder();
        String line;

        try {

            while ((line = br.readLine()) != null) {
                data.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString() );
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString() );
                }
            }
        }

        String dataString = data.toString();
        // isJSONValid also accepts a lone JSON object. Then new JSONArray throws, the exception is
        // logged, and arrayObj and hashModelli stay null. A non-object array element likewise
        // leaves hashModelli null.
        if (isJSONValid(dataString)){
            try {
                JSONArray jsonArray = new JSONArray(dataString);
                arrayObj = new JSONObject[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) arrayObj[i] = jsonArray.getJSONObject(i);

                hashModelli = new HashMap<>();
            } catch (JSONException e) {
                Log.e(TAG, e.toString() );
            }



        }else {
            // Only the static field is reset; getInstance assigns it again right after
            // construction.
            instance = null;
        }

    }

    /**
     * Tries an object first, then an array. For example, "[]" fails as an object but passes as an
     * array and returns true, while "abc" fails both and returns false.
     */
    public boolean isJSONValid(String jsonInString) {
        try {
            new JSONObject(jsonInString);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonInString);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }


    /**
     * Each call builds a fresh instance and discards the previous cache. The assets are read only
     * when fis is null, holds no JSON array of model objects, or construction throws. Returns null
     * if that also fails.
     */
    public static ModelReader getInstance(AssetManager am, FileInputStream fis){
        if (fis != null) {
            Log.d(TAG, "getInstance CALL new ModelReader(Fis)" );
            try {
                // The constructor closes this reader.
                BufferedReader br = null;
                br = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
                ModelReader reader = new ModelReader(br);
                // A file that holds no JSON array of model objects gives way to the assets below.
                instance = reader.hashModelli != null ? reader : null;
            } catch (Exception e) {
                instance = null;
            }
        }

        // fall back to the list bundled in the assets
        if (instance==null) {
            try {
                BufferedReader br = null;
                Log.d(TAG, "getInstance CALL new ModelReader(assets)");
                // If the asset cannot be opened, the IOException is logged and instance stays
                // null, so null is returned.
                InputStream is = am.open(FILENAME);
                br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                instance = new ModelReader(br);
            } catch (IOException ex) {
                Log.e(TAG, "getInstance CALLing new ModelReader(assets)", ex );
            }
        }

        return instance;
    }

    /**
     * Restutuisce la lista dei modelli caricati dal file JSON
     *
     * @return  ArrayList
     */
    public ArrayList<String> getModelList() {
        ArrayList<String> lista = new ArrayList<>();
        // When no array was parsed, the result is an empty list.
        if (arrayObj == null) {
            return lista;
        }
        for (JSONObject object : arrayObj) {
            try {
                // An object without "nome" is logged and skipped, so the list can be shorter than
                // arrayObj.
                lista.add(object.getString("nome"));
            } catch (JSONException ex) {
                Log.e(TAG, "getModelList ex: ", ex );
            }
        }
        return lista;
    }

    /**
     * Data l'array dei modelli restituisce i comandi del model cercato
     *
     * @param modelloCercato nome del modello
     * @return  la mappa dei comandi, con chiavi da "1" a "10"
     */
    public HashMap<String, Command> getComandListByModel(String modelloCercato) {
        // A cached map is returned as the same object every time, so a caller's changes to it are
        // seen by later calls.
        if (hashModelli.containsKey(modelloCercato)) {
            return hashModelli.get(modelloCercato);
        }
        HashMap<String, Command> commandMap = new HashMap<>();
        JSONObject modelloScelto = null;

        try {
            for (JSONObject obj:arrayObj) {
                // optString gives "" when "nome" is missing, so such objects never match a
                // non-empty name.
                String nome = obj.optString("nome");
                if (modelloCercato.equals(nome)) {
                    modelloScelto = obj;
                    break;
                }
            }
            if (modelloScelto != null) {
                // Each key from "1" to "10" must hold an object with "it" and "en" entries. A
                // missing key throws, ends the loop, and the partly filled map is returned without
                // being cached.
                for (int i = 1; i <= 10; i++) {
                    JSONObject comandoJSON = modelloScelto.getJSONObject("" + i);
                    JSONObject payloadJSON;
                    // Only the exact language "it" selects Italian; any other language, such as
                    // "de", uses "en".
                    if (Locale.getDefault().getLanguage().equals("it") )
                        payloadJSON = comandoJSON.getJSONObject("it");
                    else
                        payloadJSON = comandoJSON.getJSONObject("en");
                    // The order is i (1 to 10), the label comes from "descrizione", the command
                    // from "comando", the message is empty and the command starts disabled.
                    Command comando = new Command(i, payloadJSON.getString("descrizione"), "", payloadJSON.getString("comando"), false);
                    commandMap.put("" + i, comando);
                }
                // The map is cached only after all ten commands are built. An unknown model
                // returns an empty map that is not cached, so the next call searches again.
                hashModelli.put(modelloCercato, commandMap);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "getComandListByModel: ", ex);
        }
        return commandMap;
    }

}
