/*
 * Holds one device command: its order, label, message text, a command string and an enabled flag.
 * DBHelper stores and reloads all of these except the command string. ModelReader fills the label
 * and the command string from the model list.
 */
package eu.albetec.app.albetec.db;

public class Command {
    public int order;
    public String label;
    public String message;
    public boolean isEnabled;
    public String command;

    public Command(int order, String label, String message, String command, boolean isEnabled) {
        this.order = order;
        this.label = label;
        this.message = message;
        this.isEnabled = isEnabled;
        this.command = command;
    }

    /**
     * Used when the command string is unknown, as when rows are read from the database; the
     * command string is set to "".
     */
    public Command(int order, String label, String message, boolean isEnabled) {
        this.order = order;
        this.label = label;
        this.message = message;
        this.isEnabled = isEnabled;
        this.command = "";
    }

    /**
     * Copies each field of the given command into a new object.
     */
    public Command(Command command) {
        this.order = command.order;
        this.label = command.label;
        this.message = command.message;
        this.isEnabled = command.isEnabled;
        this.command = command.command;
    }

    @Override
    public String toString() {
        return "order:" + order +
                " label:" + label +
                " message:" + message +
                " command:" + command +
                " isEnabled:" + isEnabled;
    }

}
