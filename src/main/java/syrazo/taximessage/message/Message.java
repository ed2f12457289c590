/*
 * Holds one inbox message: its text, whether the current user wrote it, a date string and an id,
 * all fixed in the constructor. Only the text and date have getters.
 */
package syrazo.taximessage.message;

/**
 * One inbox message.
 */
public class Message {

    private final String text;
    private final boolean belongsToCurrentUser;
    private final String date;
    private final int id;

    public Message(String text, boolean belongsToCurrentUser, String date, int id) {
        this.text = text;
        this.belongsToCurrentUser = belongsToCurrentUser;
        this.date = date;
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }
}
