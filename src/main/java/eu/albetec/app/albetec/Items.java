/*
 * Holds one list row: its row style plus, depending on the constructor, a resource reference, a
 * text, a spinner adapter or a Command. Fields a constructor does not set stay 0 or null. toString
 * prints the reference, the text and the adapter, but not the command.
 */
package eu.albetec.app.albetec;

import android.widget.ArrayAdapter;

import eu.albetec.app.albetec.db.Command;

class Items {
    int styleRow;



    int rReference = 0;
    String inputString = null;
    ArrayAdapter modelSpinnerAdapter = null;
    Command command = null;

    public Items(int  styleRow, int rReference){
        this.styleRow = styleRow;
        this.rReference = rReference;

    }
    public Items(int  styleRow, int rReference, ArrayAdapter modelSpinnerAdapter, String inputString){
        this.styleRow = styleRow;
        this.rReference = rReference;
        this.modelSpinnerAdapter = modelSpinnerAdapter;
        this.inputString = inputString;
    }
    public Items(int  styleRow, int rReference, String inputString){
        this.styleRow = styleRow;
        this.rReference = rReference;
        this.inputString = inputString;
    }
    public Items(int  styleRow, Command command){
        this.styleRow = styleRow;
        this.command = command;
    }
    public String toString(){
        return rReference+" inputString: "+inputString+" modelSpinnerAdapter:"+modelSpinnerAdapter;
    }
}
