/*
 * Holds one channel message (its author, text, id, a list of float coordinates, an integer type
 * and a creation time in milliseconds) behind plain getters and setters. toJSON writes all six
 * fields into one JSON object. The timestamp is set when the object is built, so a Message built
 * fresh carries the current time unless setTimestamp replaces it.
 */
package Collections;

import java.util.List;

import org.json.JSONObject;

public class Message {
    private String user;
    private String message;
    private String id;
    private List<Float> location;
    private int type;
    private long timestamp = System.currentTimeMillis();

    public String getUser() { return user; }

    public void setUser(String user) { this.user = user; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public List<Float> getLocation() { return location; }

    public void setLocation(List<Float> location) { this.location = location; }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    /**
     * org.json's put drops the key when the value is null, so an unset user, message, id or
     * location is left out of the JSON instead of written as null.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("user", user);
        json.put("message", message);
        json.put("id", id);
        json.put("location", location);
        json.put("type", type);
        json.put("timestamp", timestamp);
        return json;
    }
}
