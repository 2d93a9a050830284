/*
 * Extends User with the full profile of one account, built by fromJson. fromJson first lets
 * User.fillFromJson fill the inherited fields on the same object, then treats every profile key as
 * optional. Fields keep their declared defaults when a key is missing: counters 0, experience -1,
 * social links and bio empty strings, and city, email, token and the HD image null. Some counters
 * and the medal ids are accepted either as JSON integers or as numeric strings.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends User {

    private int points = 0;
    /**
     * -1 marks that no experience value was received.
     */
    private int experience = -1;
    private int postsCount = 0;
    private int followersCount = 0;
    private int followingCount = 0;
    private String token;
    /**
     * Final and filled in place by fromJson. getMedals hands out this same list, so changes made
     * through it change the profile.
     */
    private final ArrayList<Integer> medals = new ArrayList<>();
    /**
     * Read from medals_count, not derived from the medals list, so the two can differ.
     */
    private int medalsCount = 0;
    private String bio = "";
    private String website = "";
    private String city;
    private String facebook = "";
    private String twitter = "";
    private String googlePlus = "";
    private String instagram = "";
    private String youtube = "";
    private String snapchat = "";
    /**
     * Final like medals; fromJson appends parsed choices to it through getAttributes.
     */
    private final ArrayList<Choice> attributes = new ArrayList<>();
    private ImageInfo hdImage;
    private String email;
    private int referals = 0;

    /**
     * near and canEdit become true only for the exact value 1, unlike the non-zero rule used by
     * Post2.
     */
    private boolean near = false;
    private boolean canEdit = false;

    public static UserProfile fromJson(JSONObject json) throws JSONException {
        UserProfile profile = new UserProfile();

        // Runs first so the inherited User fields are set before the profile-specific ones; any
        // exception there aborts the whole parse.
        User.fillFromJson(json, profile);

        // token and mail stay null when absent, unlike the social link fields, which default to
        // empty strings.
        if (json.has("token") && !json.isNull("token")) {
            profile.setToken(json.getString("token"));
        }

        if (json.has("mail") && !json.isNull("mail")) {
            profile.setEmail(json.getString("mail"));
        }

        if (json.has("points") && !json.isNull("points")) {
            profile.setPoints(json.getInt("points"));
        }

        if (json.has("experience") && !json.isNull("experience")) {
            // Accepts an Integer or a numeric String, so 12 and "12" both give 12. A non-numeric
            // string makes Integer.parseInt throw NumberFormatException, which is not a
            // JSONException. Any other value type, such as a decimal number, leaves the default of
            // -1.
            Object expObject = json.get("experience");
            if (expObject instanceof Integer) {
                profile.setExperience((int) expObject);
            } else if (expObject instanceof String) {
                profile.setExperience(Integer.parseInt((String) expObject));
            }
        }

        if (json.has("posts_count") && !json.isNull("posts_count")) {
            // Same Integer-or-String handling as experience; an unsupported type leaves postsCount
            // at 0.
            Object postsObject = json.get("posts_count");
            if (postsObject instanceof Integer) {
                profile.setPostsCount((int) postsObject);
            } else if (postsObject instanceof String) {
                profile.setPostsCount(Integer.parseInt((String) postsObject));
            }
        }

        if (json.has("followers_count") && !json.isNull("followers_count")) {
            // Same handling again; an unsupported type leaves followersCount at 0.
            Object followersObject = json.get("followers_count");
            if (followersObject instanceof Integer) {
                profile.setFollowersCount((int) followersObject);
            } else if (followersObject instanceof String) {
                profile.setFollowersCount(Integer.parseInt((String) followersObject));
            }
        }

        if (json.has("following_count") && !json.isNull("following_count")) {
            profile.setFollowingCount(json.getInt("following_count"));
        }

        if (json.has("medals") && !json.isNull("medals")) {
            JSONArray medals = json.getJSONArray("medals");
            for (int i = 0; i < medals.length(); i++) {
                // Each element must be an Integer or a numeric String; elements of other types are
                // skipped silently, so the list can be shorter than the JSON array.
                Object idObject = medals.get(i);
                if (idObject instanceof Integer) {
                    profile.getMedals().add((int) idObject);
                } else if (idObject instanceof String) {
                    profile.getMedals().add(Integer.parseInt((String) idObject));
                }
            }
        }

        if (json.has("medals_count") && !json.isNull("medals_count")) {
            profile.setMedalsCount(json.getInt("medals_count"));
        }

        if (json.has("bio") && !json.isNull("bio")) {
            // Each optional text field replaces its empty-string default only when present and not
            // null.
            profile.setBio(json.getString("bio"));
        }

        if (json.has("profile_website") && !json.isNull("profile_website")) {
            profile.setWebsite(json.getString("profile_website"));
        }

        if (json.has("profile_facebook") && !json.isNull("profile_facebook")) {
            profile.setFacebook(json.getString("profile_facebook"));
        }

        if (json.has("profile_twitter") && !json.isNull("profile_twitter")) {
            profile.setTwitter(json.getString("profile_twitter"));
        }

        if (json.has("profile_google_plus") && !json.isNull("profile_google_plus")) {
            profile.setGooglePlus(json.getString("profile_google_plus"));
        }

        if (json.has("profile_instagram") && !json.isNull("profile_instagram")) {
            profile.setInstagram(json.getString("profile_instagram"));
        }

        if (json.has("profile_youtube") && !json.isNull("profile_youtube")) {
            profile.setYoutube(json.getString("profile_youtube"));
        }

        if (json.has("profile_snapchat") && !json.isNull("profile_snapchat")) {
            profile.setSnapchat(json.getString("profile_snapchat"));
        }

        if (json.has("attributes") && !json.isNull("attributes")) {
            JSONArray attributes = json.getJSONArray("attributes");
            for (int i = 0; i < attributes.length(); i++) {
                // Each choice gets its array position as its index. There is no per-element catch,
                // so a non-object element makes getJSONObject throw and aborts the whole profile.
                profile.getAttributes().add(Choice.fromJson(attributes.getJSONObject(i), i));
            }
        }

        if (json.has("city") && !json.isNull("city")) {
            profile.setCity(json.getString("city"));
        }

        if (json.has("can_edit") && !json.isNull("can_edit")) {
            // Only 1 counts as true, so a value of 2 leaves canEdit false.
            profile.setCanEdit(json.getInt("can_edit") == 1);
        }

        if (json.has("image_hd") && !json.isNull("image_hd")) {
            // Left null when absent, which hasHdImage checks for.
            profile.setHdImage(ImageInfo.fromJson(json.getJSONObject("image_hd")));
        }

        if (json.has("is_near") && !json.isNull("is_near")) {
            profile.setNear(json.getInt("is_near") == 1);
        }

        if (json.has("referals") && !json.isNull("referals")) {
            profile.setReferals(json.getInt("referals"));
        }

        return profile;
    }

    public String getWebsite() {
        return website;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getToken() {
        return token;
    }

    public boolean hasHdImage() {
        // Also treats an HD image with an empty base URL as missing, for example one parsed from
        // an empty url string.
        return hdImage != null && !hdImage.getBaseUrl().isEmpty();
    }

    public boolean isNear() {
        return near;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public void setMedalsCount(int medalsCount) {
        this.medalsCount = medalsCount;
    }

    public void setPostsCount(int postsCount) {
        this.postsCount = postsCount;
    }

    public String getBio() {
        return bio;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getEmail() {
        return email;
    }

    public int getExperience() {
        return experience;
    }

    public ArrayList<Choice> getAttributes() {
        return attributes;
    }

    public ImageInfo getHdImage() {
        return hdImage;
    }

    public ArrayList<Integer> getMedals() {
        return medals;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public int getMedalsCount() {
        return medalsCount;
    }

    public int getPostsCount() {
        return postsCount;
    }

    public int getReferals() {
        return referals;
    }

    public int getPoints() {
        return points;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getGooglePlus() {
        return googlePlus;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getSnapchat() {
        return snapchat;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public void setNear(boolean near) {
        this.near = near;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setGooglePlus(String googlePlus) {
        this.googlePlus = googlePlus;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public void setSnapchat(String snapchat) {
        this.snapchat = snapchat;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setHdImage(ImageInfo hdImage) {
        this.hdImage = hdImage;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setReferals(int referals) {
        this.referals = referals;
    }

    public String getCity() {
        return city;
    }
}
