/*
 * Parses a plain id and name pair from JSON, where both "id" and "name" are required and a missing
 * one throws JSONException.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class IdName {

    private int id;
    private String name;

    public static IdName fromJson(JSONObject jsonObject) throws JSONException {

        IdName result = new IdName();

        result.setId(jsonObject.getInt("id"));
        result.setName(jsonObject.getString("name"));

        return result;
    }

    public String getName() {

        return this.name;
    }

    public int getId() {

        return id;
    }

    public void setId(int id) {

        this.id = id;
    }

    public void setName(String name) {

        this.name = name;
    }
}
