/*
 * Holds one row of the settings list: its row style, the device's database id and the label shown
 * for it.
 */
package eu.albetec.app.albetec;

class Item {
    int styleRow;
    long _id;
    String inputString = null;
    public Item(int  styleRow){
        this.styleRow = styleRow;
    }
    public Item(int  styleRow, long _id, String inputString){
        this.styleRow = styleRow;
        this._id = _id;
        this.inputString = inputString;
    }
    public String toString(){
        return " inputString: "+inputString;
    }
}
