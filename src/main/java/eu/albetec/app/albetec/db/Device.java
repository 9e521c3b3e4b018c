/*
 * Holds one devices row and up to ten commands, which DBHelper.getDeviceById fills in order_number
 * order; unused slots stay null.
 */
package eu.albetec.app.albetec.db;

public class Device {

    public long _id;
    public String name;
    public String model;
    public String phone;
    public String pin;
    public Command[] commands = new Command[10];

    @Override
    public String toString() {
        return " _id:" + _id +
                " name:" + name;
    }

}
