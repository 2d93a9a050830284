/*
 * Parses a contest from JSON into its id, texts, image, start and end dates, optional winner and
 * the user's participation count. The id may arrive as a number or a numeric string. The image is
 * built directly from the "url_image" string rather than a nested image object, and both dates go
 * through ProgressHelper.parseDate.
 */
package net.norderio.androidapps.definition;

import java.util.Date;

import net.norderio.androidapps.util.ProgressHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Contest {

    private int id;
    private String name;
    private String description;
    private Date dateFrom;
    private Date dateTo;
    private ImageInfo image;
    private String winner;

    /**
     * Stays 0 unless "user_participations" is present and non-null.
     */
    private int userParticipations;

    public Contest() {

    }

    public static Contest fromJson(JSONObject contestJson) throws JSONException {

        Contest contest = new Contest();
        Object id = contestJson.get("id");

        if (id instanceof Integer)
            contest.setId((Integer) id);
        else if (id instanceof String)
            contest.setId(Integer.parseInt((String) id));

        contest.setName(contestJson.getString("name"));
        contest.setDescription(contestJson.getString("description"));

        // "url_image" is required and is wrapped into an ImageInfo by URL, with no size
        // information.
        contest.setImage(new ImageInfo(contestJson.getString("url_image")));

        // Both date strings are required; what an unparsable string yields depends on
        // ProgressHelper.parseDate.
        contest.setDateFrom(ProgressHelper.parseDate(contestJson.getString("date_from")));
        contest.setDateTo(ProgressHelper.parseDate(contestJson.getString("date_to")));

        // winner stays null when absent or null.
        if (contestJson.has("winner") && !contestJson.isNull("winner"))
            contest.setWinner(contestJson.getString("winner"));

        if (contestJson.has("user_participations") && !contestJson.isNull("user_participations"))
            contest.setUserParticipations(contestJson.getInt("user_participations"));

        return contest;
    }

    public String getDescription() {

        return this.description;
    }

    public Date getDateFrom() {

        return this.dateFrom;
    }

    public int getId() {

        return this.id;
    }

    public ImageInfo getImage() {

        return this.image;
    }

    public String getName() {

        return this.name;
    }

    public int getUserParticipations() {

        return this.userParticipations;
    }

    public String getWinner() {

        return this.winner;
    }

    public Date getDateTo() {

        return this.dateTo;
    }

    public void setDateFrom(Date dateFrom) {

        this.dateFrom = dateFrom;
    }

    public void setDateTo(Date dateTo) {

        this.dateTo = dateTo;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    public void setId(int id) {

        this.id = id;
    }

    public void setImage(ImageInfo image) {

        this.image = image;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setUserParticipations(int userParticipations) {

        this.userParticipations = userParticipations;
    }

    public void setWinner(String winner) {

        this.winner = winner;
    }
}
