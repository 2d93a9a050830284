/*
 * Describes a post type with an id, a name, a list of template ids, share text and an optional
 * image. It is parsed from JSON and carried through a Parcel. fromJson requires id, name and
 * templates, accepts template ids as integers or numeric strings, and treats image and share text
 * as optional.
 */
package net.norderio.androidapps.definition;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostType implements Parcelable {
    /**
     * getTemplates returns this same list, which fromJson fills in place and setTemplate clears.
     */
    private final ArrayList<Integer> templates;
    private int id;
    private String name;
    private String shareText;
    private ImageInfo image;

    public PostType() {
        templates = new ArrayList<>();
    }

    public static PostType fromJson(JSONObject json) throws JSONException {
        PostType type = new PostType();
        type.setId(json.getInt("id"));
        type.setName(json.getString("name"));
        JSONArray jsonTemplates = json.getJSONArray("templates");
        Object tObj;
        // For templates [3, "7", true] the list becomes 3 and 7; other element types are skipped,
        // and a non-numeric string throws NumberFormatException.
        for (int i = 0; i < jsonTemplates.length(); i++) {
            tObj = jsonTemplates.get(i);
            if (tObj instanceof Integer) {
                type.getTemplates().add((Integer) tObj);
            } else if (tObj instanceof String) {
                type.getTemplates().add(Integer.valueOf((String) tObj));
            }
        }
        if (json.has("image") && !json.isNull("image")) {
            type.setImage(ImageInfo.fromJson(json.getJSONObject("image")));
        }
        // Missing or null share_text becomes the empty string, so getShareText is non-null after
        // fromJson.
        if (json.has("share_text") && !json.isNull("share_text")) {
            type.setShareText(json.getString("share_text"));
        } else {
            type.setShareText("");
        }
        return type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Integer> getTemplates() {
        return templates;
    }

    public String getShareText() {
        return shareText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor. The image travels as its full URL string
        // (null without an image) and is rebuilt from it.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeList(this.templates);
        dest.writeString(this.image != null ? this.image.getFullUrl() : null);
        dest.writeString(this.shareText);
    }

    protected PostType(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        // Here the final list is assigned from the Parcel instead of being created empty.
        this.templates = in.readArrayList(Integer.class.getClassLoader());
        String imageUrl = in.readString();
        // A null URL string means the type had no image, so image stays null.
        if (imageUrl != null) {
            this.image = new ImageInfo(imageUrl);
        }
        this.shareText = in.readString();
    }

    public static final Creator<PostType> CREATOR = new Creator<PostType>() {
        @Override
        public PostType createFromParcel(Parcel source) {
            return new PostType(source);
        }

        @Override
        public PostType[] newArray(int size) {
            return new PostType[size];
        }
    };

    /**
     * Replaces all templates with the single given id; for [3, 7], setTemplate(5) leaves [5].
     */
    public void setTemplate(int template) {
        this.templates.clear();
        this.templates.add(template);
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ImageInfo getImage() {
        return image;
    }

    public void setImage(ImageInfo image) {
        this.image = image;
    }
}
