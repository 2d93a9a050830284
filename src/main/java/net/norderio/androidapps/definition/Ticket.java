package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ticket whose cost doubles as its unlocked flag.
 */
public class Ticket {
    private final int id;
    private int cost;

    private Ticket(int id, int cost) {
        this.id = id;
        this.cost = cost;
    }

    public static Ticket fromJson(JSONObject json) throws JSONException {
        return new Ticket(json.getInt("id"), json.getInt("cost"));
    }

    public int getNeededPoints() {
        return cost;
    }

    public boolean isUnlocked() {
        // -1 marks an unlocked ticket, so a cost of -1 from the server also reads as unlocked.
        return cost == -1;
    }

    public void unlock() {
        // Irreversible: the original cost is lost.
        this.cost = -1;
    }

    public int getId() {
        return id;
    }
}
