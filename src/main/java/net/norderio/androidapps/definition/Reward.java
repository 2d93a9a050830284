/*
 * Holds a redeemable reward: its cost in points, texts, logo and image, a redemption URL, usage
 * counters and availability flags. fromJson requires most fields and treats used_times and
 * max_times as optional counts that may arrive as integers or numeric strings. isAvailable
 * combines the server's available flag with those counts, and writeToParcel and the Parcel
 * constructor must list the fields in the same order.
 */
package net.norderio.androidapps.definition;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Reward implements Parcelable {
    private int id;
    private int points;
    private String name;
    private String shortDescription;
    private String longDescription;
    private ImageInfo logo;
    private ImageInfo image;
    private String redemptionUrl;
    private int usedTimes;
    private int maxTimes;
    /**
     * Raw server flag; isAvailable applies the usage limit on top of it.
     */
    private boolean available;
    private boolean byMail;

    /**
     * Every key read with getInt or getString without a has check is required; a missing one
     * throws JSONException and no Reward is returned.
     */
    public static Reward fromJson(JSONObject json) throws JSONException {
        Reward reward = new Reward();
        reward.setId(json.getInt("id"));
        reward.setPoints(json.getInt("points"));
        reward.setName(json.getString("name"));
        reward.setShortDescription(json.getString("short_description"));
        reward.setLongDescription(json.getString("long_description"));
        // Logo and image are always wrapped, so both are non-null after fromJson.
        reward.setLogo(new ImageInfo(json.getString("url_logo")));
        reward.setImage(new ImageInfo(json.getString("url_image")));
        reward.setRedemptionUrl(json.getString("redemption_url"));
        // Missing or null counts become 0. Both "4" and 4 give 4, a non-numeric string throws
        // NumberFormatException, and other types leave the field at 0.
        if (json.has("used_times") && !json.isNull("used_times")) {
            Object usedTimesObj = json.get("used_times");
            if (usedTimesObj instanceof Integer) {
                reward.setUsedTimes((int) usedTimesObj);
            } else if (usedTimesObj instanceof String) {
                reward.setUsedTimes(Integer.parseInt((String) usedTimesObj));
            }
        } else {
            reward.setUsedTimes(0);
        }
        if (json.has("max_times") && !json.isNull("max_times")) {
            Object maxTimesObj = json.get("max_times");
            if (maxTimesObj instanceof Integer) {
                reward.setMaxTimes((int) maxTimesObj);
            } else if (maxTimesObj instanceof String) {
                reward.setMaxTimes(Integer.parseInt((String) maxTimesObj));
            }
        } else {
            reward.setMaxTimes(0);
        }
        // available and by_mail arrive as integers, and any nonzero value means true.
        reward.setAvailable(json.getInt("available") != 0);
        reward.setByMail(json.getInt("by_mail") != 0);

        return reward;
    }

    public Reward() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public int getMaxTimes() {
        return maxTimes;
    }

    public String getName() {
        return name;
    }

    public int getPoints() {
        return points;
    }

    public String getRedemptionUrl() {
        return redemptionUrl;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public int getUsedTimes() {
        return usedTimes;
    }

    public boolean isAvailable() {
        // A maxTimes of 0 means no limit. With available true, max 3 and used 2 gives true, max 3
        // and used 3 gives false, and a negative max always gives false.
        return available && (maxTimes == 0 || (maxTimes > 0 && usedTimes < maxTimes));
    }

    public boolean isByMail() {
        return byMail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor.
        dest.writeInt(this.id);
        dest.writeInt(this.points);
        dest.writeString(this.name);
        dest.writeString(this.shortDescription);
        dest.writeString(this.longDescription);
        // Logo and image travel as their full URL strings and are rebuilt into new ImageInfo
        // objects when read.
        dest.writeString(this.logo.getFullUrl());
        dest.writeString(this.image.getFullUrl());
        dest.writeString(this.redemptionUrl);
        dest.writeInt(this.usedTimes);
        dest.writeInt(this.maxTimes);
        // Booleans are written as one byte each, 1 or 0, and read back as true when nonzero.
        dest.writeByte(this.available ? (byte) 1 : (byte) 0);
        dest.writeByte(this.byMail ? (byte) 1 : (byte) 0);
    }

    /**
     * Restores the stored available flag unchanged; isAvailable recomputes the usage limit from
     * the restored counts.
     */
    protected Reward(Parcel in) {
        this.id = in.readInt();
        this.points = in.readInt();
        this.name = in.readString();
        this.shortDescription = in.readString();
        this.longDescription = in.readString();
        this.logo = new ImageInfo(in.readString());
        this.image = new ImageInfo(in.readString());
        this.redemptionUrl = in.readString();
        this.usedTimes = in.readInt();
        this.maxTimes = in.readInt();
        this.available = in.readByte() != 0;
        this.byMail = in.readByte() != 0;
    }

    public static final Creator<Reward> CREATOR = new Creator<Reward>() {
        @Override
        public Reward createFromParcel(Parcel source) {
            return new Reward(source);
        }

        @Override
        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };

    public void setLogo(ImageInfo logo) {
        this.logo = logo;
    }

    public ImageInfo getLogo() {
        return logo;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public ImageInfo getImage() {
        return image;
    }

    public void setRedemptionUrl(String redemptionUrl) {
        this.redemptionUrl = redemptionUrl;
    }

    public void setUsedTimes(int usedTimes) {
        this.usedTimes = usedTimes;
    }

    public void setMaxTimes(int maxTimes) {
        this.maxTimes = maxTimes;
    }

    public void setByMail(boolean byMail) {
        this.byMail = byMail;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public void setImage(ImageInfo image) {
        this.image = image;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
