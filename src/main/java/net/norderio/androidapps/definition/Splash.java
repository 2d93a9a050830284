/*
 * Holds a splash message with an id, content and an optional app link with its call-to-action
 * text. It is parsed from JSON and carried through a Parcel together with a shown flag. shown is
 * never read from JSON: it starts false, becomes true through markShown, and is kept by
 * writeToParcel, so the state survives a Parcel round trip.
 */
package net.norderio.androidapps.definition;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash implements Parcelable {
    public static Splash fromJson(JSONObject json) throws JSONException {
        Splash splash = new Splash();
        splash.setId(json.getInt("id"));
        splash.setContent(json.getString("content"));
        // call_to_action is required once app_url is present and throws JSONException if missing;
        // without app_url, both stay null.
        if (json.has("app_url") && !json.isNull("app_url")) {
            splash.setAppUrl(json.getString("app_url"));
            splash.setCallToAction(json.getString("call_to_action"));
        }

        return splash;
    }

    private int id;
    private String content;
    private String appUrl;
    private String callToAction;
    private boolean shown;

    public Splash() {
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getContent() {
        return content;
    }

    public int getId() {
        return id;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Nothing in this class sets shown back to false once marked.
     */
    public void markShown() {
        shown = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; shown travels as one byte, 1 or 0.
        dest.writeInt(this.id);
        dest.writeString(this.content);
        dest.writeString(this.appUrl);
        dest.writeString(this.callToAction);
        dest.writeByte(this.shown ? (byte) 1 : (byte) 0);
    }

    protected Splash(Parcel in) {
        this.id = in.readInt();
        this.content = in.readString();
        this.appUrl = in.readString();
        this.callToAction = in.readString();
        this.shown = in.readByte() != 0;
    }

    public static final Creator<Splash> CREATOR = new Creator<Splash>() {
        @Override
        public Splash createFromParcel(Parcel source) {
            return new Splash(source);
        }

        @Override
        public Splash[] newArray(int size) {
            return new Splash[size];
        }
    };

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }
}
