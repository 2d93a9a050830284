/*
 * Holds a points entry with a description, a points value and a daily value. It is built from JSON
 * and can be written to and read from a Parcel. fromJson accepts numbers sent either as JSON
 * integers or as numeric strings, and writeToParcel and the Parcel constructor carry the three
 * fields in the same order.
 */
package net.norderio.androidapps.definition;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Points implements Parcelable {
    private String description;
    private int points;
    private int daily;

    public static Points fromJson(JSONObject json) throws JSONException {
        Points points = new Points();
        // description takes precedence over name; if both are missing or null, description stays
        // null.
        if (json.has("description") && !json.isNull("description")) {
            points.setDescription(json.getString("description"));
        } else if (json.has("name") && !json.isNull("name")) {
            points.setDescription(json.getString("name"));
        }

        // points is required, since get throws JSONException when the key is missing. Both "25"
        // and 25 give 25, a non-numeric string throws NumberFormatException, and any other type,
        // JSON null included, leaves the value at 0.
        Object pointsObj = json.get("points");
        if (pointsObj instanceof Integer) {
            points.setPoints((int) pointsObj);
        } else if (pointsObj instanceof String) {
            points.setPoints(Integer.parseInt((String) pointsObj));
        }

        // daily is optional and stays 0 when missing or null.
        if (json.has("daily") && !json.isNull("daily")) {
            pointsObj = json.get("daily");
            if (pointsObj instanceof Integer) {
                points.setDaily((int) pointsObj);
            } else if (pointsObj instanceof String) {
                points.setDaily(Integer.parseInt((String) pointsObj));
            }
        }

        return points;
    }

    public String getDescription() {
        return description;
    }

    public int getPoints() {
        return points;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.description);
        dest.writeInt(this.points);
        dest.writeInt(this.daily);
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public Points() {
    }

    protected Points(Parcel in) {
        this.description = in.readString();
        this.points = in.readInt();
        this.daily = in.readInt();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDaily() {
        return daily;
    }

    public void setDaily(int daily) {
        this.daily = daily;
    }

    public static final Creator<Points> CREATOR = new Creator<Points>() {
        @Override
        public Points createFromParcel(Parcel source) {
            return new Points(source);
        }

        @Override
        public Points[] newArray(int size) {
            return new Points[size];
        }
    };
}
