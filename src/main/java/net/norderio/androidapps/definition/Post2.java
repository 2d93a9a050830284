/*
 * Models a feed post and builds it from JSON through populateFromJson. That method fills an
 * instance supplied by the caller, so fromJson and code holding an existing object share the same
 * parsing. Nested users, images, votes and a video link are parsed by User, ImageInfo, IntegerList
 * and LinkInfo. Related posts, the original post and the comment list are not read from JSON and
 * stay null until their setters are called. Permission and state flags default to false, and in
 * the payload only non-zero integers switch them on.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;
import java.util.Date;

import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ProgressHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post2 {

    private int id;
    private User user;
    private Date dateCreation;
    private String title;
    private String description;
    private int category;
    private int type;
    private int comments;
    private int likes;
    private int template;
    /**
     * Never null after parsing, though it may be empty.
     */
    private ArrayList<ImageInfo> images;
    private String url;
    private boolean canDownload;
    /**
     * Never null after parsing; holds only likers that have a nick.
     */
    private ArrayList<User> likers;
    private boolean canDelete = false;
    /**
     * Never set by populateFromJson, so getJoinRelatedIds needs setRelated to have been called
     * first.
     */
    private ArrayList<Post2> related;
    private Post2 originalPost;
    private boolean canEdit = false;
    private boolean liking;
    /**
     * Stores the comment list exposed through getCommentList and setTags; it is not filled from
     * JSON.
     */
    private ArrayList<Comment> tags;
    private boolean mine = false;
    /**
     * -1 means the current user has not voted, which is what hasUserVote checks.
     */
    private int userVote;
    private IntegerList votes;
    private LinkInfo video;

    /**
     * Returns the tags field, so it is null until setTags has been called.
     */
    public ArrayList<Comment> getCommentList() {
        return tags;
    }

    /**
     * Creates an empty post and fills it; any JSONException from a required key propagates to the
     * caller.
     */
    public static Post2 fromJson(JSONObject js) throws JSONException {
        Post2 post = new Post2();
        Post2.populateFromJson(js, post);
        return post;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getCategory() {
        return category;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public Date getDateCreation() {
        return dateCreation;
    }

    public int getId() {
        return id;
    }

    public ArrayList<User> getLikers() {
        return likers;
    }

    public int getComments() {
        return comments;
    }

    public int getLikes() {
        return likes;
    }

    public ArrayList<ImageInfo> getImages() {
        return images;
    }

    public ArrayList<Post2> getRelated() {
        return related;
    }

    /**
     * Appends a comma after every id and then drops the last character. Related posts with ids 3
     * and 7 give "3,7", and an empty list gives an empty string.
     */
    public String getJoinRelatedIds() {
        StringBuilder sb = new StringBuilder();
        for (Post2 p : related) {
            sb.append(p.getId());
            sb.append(",");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public int getTemplate() {
        return template;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public User getUser() {
        return user;
    }

    public int getUserVote() {
        return userVote;
    }

    public LinkInfo getVideo() {
        return video;
    }

    public IntegerList getVotes() {
        return votes;
    }

    public boolean isLiking() {
        return liking;
    }

    public boolean hasUserVote() {
        // Relies on the -1 that populateFromJson writes when user_vote is absent.
        return userVote != -1;
    }

    public boolean isMine() {
        return mine;
    }

    /**
     * The keys id, title, description, date_creation, type, template, user, likes and comments are
     * required and throw JSONException when missing; all others are optional. Returns the same
     * post it was given.
     */
    public static Post2 populateFromJson(JSONObject js, Post2 post) throws JSONException {
        post.setId(js.getInt("id"));
        post.setTitle(js.getString("title"));
        post.setDescription(js.getString("description"));
        post.setDateCreation(ProgressHelper.parseDate(js.getString("date_creation")));
        // A missing or null category is stored as -1.
        if (js.has("category") & !js.isNull("category")) {
            post.setCategory(js.getInt("category"));
        } else {
            post.setCategory(-1);
        }
        post.setType(js.getInt("type"));
        post.setTemplate(js.getInt("template"));
        post.setUser(User.fromJson(js.getJSONObject("user")));
        post.setLikes(js.getInt("likes"));
        post.setComments(js.getInt("comments"));

        // Each image is parsed on its own. A malformed entry is logged through CrashLogger and
        // skipped, so the list can be shorter than the JSON array without failing the whole post.
        ArrayList<ImageInfo> images = new ArrayList<>();
        if (js.has("images") && !js.isNull("images")) {
            JSONArray jsonImages = js.getJSONArray("images");
            for (int i = 0; i < jsonImages.length(); i++) {
                try {
                    images.add(ImageInfo.fromJson(jsonImages.getJSONObject(i)));
                } catch (JSONException ex) {
                    CrashLogger.logException(ex);
                }
            }
        }
        post.setImages(images);

        // url, votes and video stay null when absent, so their getters may return null.
        if (js.has("url") && !js.isNull("url")) {
            post.setUrl(js.getString("url"));
        }

        if (js.has("can_download") && !js.isNull("can_download")) {
            // Any non-zero value counts as true here and in the other integer flags below.
            post.setCanDownload(js.getInt("can_download") != 0);
        }

        if (js.has("user_vote") && !js.isNull("user_vote")) {
            post.setUserVote(js.getInt("user_vote"));
        } else {
            post.setUserVote(-1);
        }

        if (js.has("votes") && !js.isNull("votes")) {
            post.setVotes(IntegerList.fromJson(js.getJSONObject("votes")));
        }

        if (js.has("is_liking") && !js.isNull("is_liking")) {
            post.setLiking(js.getInt("is_liking") != 0);
        }

        // Likers are parsed the same way as images, and users whose nick is null are also dropped.
        ArrayList<User> likers = new ArrayList<>();
        if (js.has("likers") && !js.isNull("likers")) {
            JSONArray j = js.getJSONArray("likers");
            for (int i = 0; i < j.length(); i++) {
                try {
                    User u = User.fromJson(j.getJSONObject(i));
                    if (u.getNick() != null) {
                        likers.add(u);
                    }
                } catch (JSONException ex) {
                    CrashLogger.logException(ex);
                }

            }
        }
        post.setLikers(likers);

        if (js.has("can_delete") && !js.isNull("can_delete")) {
            post.setCanDelete(js.getInt("can_delete") != 0);
        }

        if (js.has("can_edit") && !js.isNull("can_edit")) {
            post.setCanEdit(js.getInt("can_edit") != 0);
        }

        if (js.has("is_mine") && !js.isNull("is_mine")) {
            post.setMine(js.getInt("is_mine") != 0);
        }

        if (js.has("video") && !js.isNull("video")) {
            post.setVideo(LinkInfo.fromJson(js.getJSONObject("video")));
        }

        return post;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImages(ArrayList<ImageInfo> images) {
        this.images = images;
    }

    public void setLiking(boolean liking) {
        this.liking = liking;
    }

    public void setTemplate(int template) {
        this.template = template;
    }

    public void setUserVote(int userVote) {
        this.userVote = userVote;
    }

    public void setLikers(ArrayList<User> likers) {
        this.likers = likers;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Post2 getOriginalPost() {
        return originalPost;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public boolean isCanDownload() {
        return canDownload;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setRelated(ArrayList<Post2> related) {
        this.related = related;
    }

    public void setCanDownload(boolean canDownload) {
        this.canDownload = canDownload;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setDateCreation(Date dateCreation) {
        this.dateCreation = dateCreation;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setTags(ArrayList<Comment> tags) {
        this.tags = tags;
    }

    public void setOriginalPost(Post2 originalPost) {
        this.originalPost = originalPost;
    }

    public void setVotes(IntegerList votes) {
        this.votes = votes;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void setVideo(LinkInfo video) {
        this.video = video;
    }
}
