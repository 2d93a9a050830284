/*
 * Shows a post's image poll on the full-post screen, with up to four options backed by a
 * FullPostFragment. bind builds the option layout only when the image count changes, then loads
 * images, fills the counters and installs the handlers. Header clicks and image double taps record
 * a vote through onMediaTap, passing -1 instead of the post id. A single tap on an image opens
 * that option's image zoomed. Every handler acts only while the holder's post and listener
 * references still yield objects.
 */
package net.norderio.androidapps.viewholders;

import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.custom_views.ChoiceView;
import net.norderio.androidapps.ui.fragments.FullPostFragment;
import net.norderio.androidapps.util.FragmentHolder;

public class FullPostChoiceViewHolder extends AbstractFullPostHolder {
  /**
   * One view per displayed option; the array index is the option number sent to onMediaTap.
   */
  private ChoiceView[] choiceViews;
  /**
   * Starts at 0 so the first bind builds the layout; it is capped at 4 by bind.
   */
  private int choiceCount = 0;

  public FullPostChoiceViewHolder(final View itemView) {
    super(itemView);
  }

  /**
   * Removing the old views first keeps earlier options out of the container; a count other than 2
   * or 3 falls to the four-option layout.
   */
  private void addChoiceLayout() {
    ((ViewGroup) itemView.findViewById(R.id.image_choice_layout)).removeAllViews();
    if (choiceCount == 2)
      LayoutInflater.from(itemView.getContext()).inflate(R.layout.partial_choice_two_elemens, (ViewGroup) itemView.findViewById(R.id.image_choice_layout));
    else if (choiceCount == 3)
      LayoutInflater.from(itemView.getContext()).inflate(R.layout.partial_choice_three_elemens, (ViewGroup) itemView.findViewById(R.id.image_choice_layout));
    else
      LayoutInflater.from(itemView.getContext()).inflate(R.layout.partial_choice_four_elemens, (ViewGroup) itemView.findViewById(R.id.image_choice_layout));
  }

  /**
   * Repeated on every bind, this replaces the header and image handlers; choice pins each image
   * handler to its option index.
   */
  private void setupChoiceTouch(){
    // Setup header clicks and image taps
    for (int i=0;i<choiceCount;i++) {
      choiceViews[i].getHeader().setOnClickListener(this);
      final int choice = i;
      choiceViews[i].setImageTouchListener(new View.OnTouchListener() {
        // Because single taps are confirmed only after the double-tap window expires, a double tap
        // votes without also opening the zoomed image.
        final GestureDetector detector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
          @Override
          public boolean onDoubleTap(MotionEvent e) {
            if (listener != null && post != null && listener.get() != null && post.get() != null) {
              // Before a vote the option flashes its confirmation; after it, the tap still reaches
              // onMediaTap.
              if (!post.get().hasUserVote()) {
                choiceViews[choice].showConfirmation();
              }
              listener.get().onMediaTap(-1, choice);
              return true;
            } else return false;
          }

          @Override
          public boolean onSingleTapConfirmed(MotionEvent e) {
            if (listener != null && post != null && listener.get() != null && post.get() != null) {
              ((FullPostFragment)listener.get()).showZoomedImage(post.get().getImages().get(choice), post.get().getUser().getNick());
              return true;
            } else return false;
          }
        });

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          detector.onTouchEvent(event);
          // Consuming the down event too is what keeps the following move and up events arriving
          // for the detector.
          return true;
        }
      });

    }
  }

  @Override
  public void onClick(View v) {
    if (listener != null && post != null && listener.get() != null && post.get() != null) {
      // Header tags "1".."4" come from bind; tag "2", for instance, maps to idNum 1 and reports
      // option 1 with -1 as the post argument. Views with no String tag or another string go to
      // super.onClick.
      if (v.getTag() != null && v.getTag() instanceof String) {
        String id = (String) v.getTag();
        int idNum = -1;
        switch (id) {
          case "1":
            idNum = 0;
            break;
          case "2":
            idNum = 1;
            break;
          case "3":
            idNum = 2;
            break;
          case "4":
            idNum = 3;
            break;
        }
        if (idNum == 0) {
          if (!post.get().hasUserVote()) {
            choiceViews[0].showConfirmation();
          }
          listener.get().onMediaTap(-1, 0);
          return;
        }
        if (idNum == 1) {
          if (!post.get().hasUserVote()) {
            choiceViews[1].showConfirmation();
          }
          listener.get().onMediaTap(-1, 1);
          return;
        }
        if (idNum == 2) {
          if (!post.get().hasUserVote()) {
            choiceViews[2].showConfirmation();
          }
          listener.get().onMediaTap(-1, 2);
          return;
        }
        if (idNum == 3) {
          if (!post.get().hasUserVote()) {
            choiceViews[3].showConfirmation();
          }
          listener.get().onMediaTap(-1, 3);
          return;
        }
      }
      super.onClick(v);
    }
  }

  @Override
  public void bind(Post2 post, FullPostFragment fragment) {
    super.bind(post, fragment, 0);
    // When the count matches, the existing ChoiceViews are kept and only the content is rebound.
    if (choiceCount != post.getImages().size()) {
      choiceCount = Math.min(post.getImages().size(), 4);
      addChoiceLayout();
      choiceViews = new ChoiceView[choiceCount];
      choiceViews[0] = itemView.findViewById(R.id.choiceA);
      choiceViews[0].getHeader().setTag("1");
      choiceViews[1] = itemView.findViewById(R.id.choiceB);
      choiceViews[1].getHeader().setTag("2");
      if (choiceCount >= 3) {
        choiceViews[2] = itemView.findViewById(R.id.choiceC);
        choiceViews[2].getHeader().setTag("3");
      }
      if (choiceCount == 4) {
        choiceViews[3] = itemView.findViewById(R.id.choiceD);
        choiceViews[3].getHeader().setTag("4");
      }
      // The bottom bars are switched on only when exactly three options are shown.
      if (choiceCount == 3) {
        for (int c=0;c<choiceCount;c++)
          choiceViews[c].setBottomBarVisible(true);
      }

    }
    bindChoiceImages(post, fragment.getImageHolder());
    bindCounters(post);
    setupChoiceTouch();
    animateHeart = false;
  }

  private void bindChoiceImages(Post2 post, final FragmentHolder fragmentHolder){
    for (int image=0;image<choiceCount;image++){
      // The post id in the view tag marks which post the loaded image belongs to, so the same post
      // is not reloaded on rebind.
      if (choiceViews[image].getTag()==null || !choiceViews[image].getTag().equals(post.getId())){
        choiceViews[image].setTag(post.getId());
        choiceViews[image].loadImage(post.getImages().get(image), fragmentHolder);
      }
    }
  }

  private void bindCounters(Post2 post) {
    // Counts show only once the user has voted or owns the post. Each option receives its own
    // count and the total, for example 2 of 5, and setVote marks the option equal to
    // getUserVote().
    boolean visible = post.hasUserVote() || post.isMine();
    for (int image=0;image<choiceCount;image++){
      choiceViews[image].setOption(image);
      if (visible) {
        choiceViews[image].showPercent(post.getVotes().valueAt(image), post.getVotes().sum());
        choiceViews[image].setVote(post.getUserVote() == image);
      }
    }
  }
}
