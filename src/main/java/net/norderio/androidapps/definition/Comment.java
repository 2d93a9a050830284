/*
 * Parses a comment and, recursively, its nested answers from JSON into a tree one level per
 * "answers" array. Each answer is linked to its parent through parentId and flagged when it is the
 * last in its list. Required keys such as "id", "comment", "user", "likes" and "date_creation"
 * throw JSONException when missing. The optional image, like state and delete permission keep
 * their defaults when absent. Most setters are private, so these links and flags are only set
 * during parsing.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;
import java.util.Date;

import net.norderio.androidapps.util.ProgressHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment {

    private int id;
    private User user;
    private String text;
    private ImageInfo image;
    private int likes;
    private boolean liked;
    private Date date;
    private ArrayList<Comment> answers;

    /**
     * -1 marks a top-level comment; isAnswer relies on this value, and only parsing of a parent's
     * "answers" changes it.
     */
    private int parentId = -1;
    private boolean canDelete;
    private boolean lastAnswer;

    private Comment() {
    }

    public static Comment fromJson(JSONObject commentJson) throws JSONException {

        // Answers are parsed with this same method, so a failure anywhere in the nested tree
        // aborts the whole comment.
        Comment comment = new Comment();

        comment.setId(commentJson.getInt("id"));
        comment.setText(commentJson.getString("comment"));

        if (commentJson.has("image") && !commentJson.isNull("image"))
            comment.setImage(ImageInfo.fromJson(commentJson.getJSONObject("image")));

        comment.setUser(User.fromJson(commentJson.getJSONObject("user")));
        comment.setLikes(commentJson.getInt("likes"));

        // Any non-zero "is_liking" counts as liked; when the key is absent the comment stays
        // unliked.
        if (commentJson.has("is_liking") && !commentJson.isNull("is_liking"))
            comment.setLiked(commentJson.getInt("is_liking") != 0);

        // The answers list is always set, and it stays empty when "answers" is missing or null, so
        // callers can iterate it without a null check.
        ArrayList<Comment> answers = new ArrayList<>();

        if (commentJson.has("answers") && !commentJson.isNull("answers")) {

            JSONArray answersJson = commentJson.getJSONArray("answers");
            for (int i = 0; i < answersJson.length(); i++) {
                Comment answer = Comment.fromJson(answersJson.getJSONObject(i));

                // The parent id is read after setId above, so answers receive the real id rather
                // than the default 0.
                answer.setParentId(comment.getId());
                // Only the final element of the array is flagged; for an array of three answers,
                // index 2 gets true and indexes 0 and 1 get false.
                answer.setLastAnswer(i == answersJson.length() - 1);
                answers.add(answer);
            }
        }

        comment.setAnswers(answers);
        comment.setDate(ProgressHelper.parseDate(commentJson.getString("date_creation")));

        // Without "can_delete" the comment keeps canDelete false.
        if (commentJson.has("can_delete") && !commentJson.isNull("can_delete"))
            comment.setCanDelete(commentJson.getInt("can_delete") != 0);

        return comment;
    }

    public boolean isCanDelete() {

        return this.canDelete;
    }

    public String getText() {

        return this.text;
    }

    public Date getDate() {

        return this.date;
    }

    public int getId() {

        return this.id;
    }

    public ImageInfo getImage() {

        return this.image;
    }

    public int getParentId() {

        return this.parentId;
    }

    public User getUser() {

        return this.user;
    }

    public boolean isAnswer() {

        return this.parentId != -1;
    }

    public boolean isLastAnswer() {

        return this.lastAnswer;
    }

    public ArrayList<Comment> getAnswers() {

        return this.answers;
    }

    public int getLikes() {

        return this.likes;
    }

    public boolean isLiked() {

        return this.liked;
    }

    private void setDate(Date date) {

        this.date = date;
    }

    private void setCanDelete(boolean canDelete) {

        this.canDelete = canDelete;
    }

    private void setLastAnswer(boolean lastAnswer) {

        this.lastAnswer = lastAnswer;
    }

    public void setId(int id) {

        this.id = id;
    }

    private void setParentId(int id) {

        this.parentId = id;
    }

    public void setUser(User user) {

        this.user = user;
    }

    public void setText(String text) {

        this.text = text;
    }

    public void setImage(ImageInfo image) {

        this.image = image;
    }

    public void setLikes(int likes) {

        this.likes = likes;
    }

    public void setLiked(boolean liked) {

        this.liked = liked;
    }

    private void setAnswers(ArrayList<Comment> answers) {

        this.answers = answers;
    }
}
