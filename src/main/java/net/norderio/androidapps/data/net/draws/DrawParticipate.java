/*
 * Posts a draw id and a participation count to draws/participate. On success it reports the base
 * parser's badges and points, and on failure its error message. No background step is overridden,
 * so the base request alone decides success.
 */
package net.norderio.androidapps.data.net.draws;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;

public class DrawParticipate
        extends ApiParser {
    private final ParticipateListener listener;

    public interface ParticipateListener {
        public void onParticipated(ArrayList<Badge> newBadges, Points totalPoints);

        public void onParticipateFailed(String mesg);
    }

    public DrawParticipate(ParticipateListener listener, int drawId, int participations) {
        super("draws/participate", requestType.POST, true);
        this.listener = listener;

        addParam("draw_id", drawId);
        addParam("participations", participations);
    }

    @Override
    protected void onPostExecute(Void v) {
        if (success) {
            listener.onParticipated(getBadges(), getPoints());
        } else {
            listener.onParticipateFailed(errorMessage);
        }
    }
}
