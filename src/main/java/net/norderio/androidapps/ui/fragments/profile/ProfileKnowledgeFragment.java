/*
 * Lets the user choose one of three experience levels and toggle preferred topics while creating a
 * profile. onActivityCreated reads the level names and images, the profile's experience and the
 * topic list from the ProfilePresenter of CreateProfileActivity. A tap on a level image stores
 * that level (1 to 3) through setLevel and recolours the three images so that only the chosen one
 * gets the selected colour. Topic rows flip the selected flag on the Topic objects returned by
 * getTopics(), and onContinue hands off to submitLevel. This step cannot be omitted.
 */
package net.norderio.androidapps.ui.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.presenter.ProfilePresenter;
import net.norderio.androidapps.definition.Topic;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.fragments.BaseFragment;
import net.norderio.androidapps.util.ImageLoader;

public class ProfileKnowledgeFragment extends BaseFragment implements CreateProfileStep {
    /**
     * Taken from the activity in onActivityCreated; onContinue relies on it being set.
     */
    private ProfilePresenter profilePresenter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_profile_knowledge, container, false);
        return rootView;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }

        profilePresenter = ((CreateProfileActivity)getActivity()).getProfilePresenter();
        // Names are read at indexes 0 to 2 below, so any other array length makes getActivity()
        // recreate instead of building the screen.
        if (profilePresenter.getLevelNames() == null || profilePresenter.getLevelNames().length != 3) {
            getActivity().recreate();
            return;
        }

        // Tints for the level images: selectedColor marks the chosen level and disabledColor the
        // other two.
        final int selectedColor = ContextCompat.getColor(getActivity(), R.color.icon);
        final int disabledColor = ContextCompat.getColor(getActivity(), R.color.colorDisabled);

        ((TextView)rootView.findViewById(R.id.level1_txt)).setText(profilePresenter.getLevelNames()[0]);
        // Array index 0 of the names and images belongs to level 1, index 1 to level 2 and index 2
        // to level 3.
        ImageLoader.loadFragmentImage(profilePresenter.getLevelImages()[0], this,
                (ImageView)rootView.findViewById(R.id.level1_img));

        // The three level handlers differ only in the number passed to setLevel and in which image
        // gets selectedColor.
        rootView.findViewById(R.id.level1_img).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                profilePresenter.setLevel(1);
                ((ImageView)rootView.findViewById(R.id.level1_img)).setColorFilter(selectedColor);
                ((ImageView)rootView.findViewById(R.id.level2_img)).setColorFilter(disabledColor);
                ((ImageView)rootView.findViewById(R.id.level3_img)).setColorFilter(disabledColor);
            }
        });

        ((TextView)rootView.findViewById(R.id.level2_txt)).setText(profilePresenter.getLevelNames()[1]);
        ImageLoader.loadFragmentImage(profilePresenter.getLevelImages()[1], this,
                (ImageView)rootView.findViewById(R.id.level2_img));
        rootView.findViewById(R.id.level2_img).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                profilePresenter.setLevel(2);
                ((ImageView)rootView.findViewById(R.id.level1_img)).setColorFilter(disabledColor);
                ((ImageView)rootView.findViewById(R.id.level2_img)).setColorFilter(selectedColor);
                ((ImageView)rootView.findViewById(R.id.level3_img)).setColorFilter(disabledColor);
            }
        });

        ((TextView)rootView.findViewById(R.id.level3_txt)).setText(profilePresenter.getLevelNames()[2]);
        ImageLoader.loadFragmentImage(profilePresenter.getLevelImages()[2], this,
                (ImageView)rootView.findViewById(R.id.level3_img));
        rootView.findViewById(R.id.level3_img).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                profilePresenter.setLevel(3);
                ((ImageView)rootView.findViewById(R.id.level1_img)).setColorFilter(disabledColor);
                ((ImageView)rootView.findViewById(R.id.level2_img)).setColorFilter(disabledColor);
                ((ImageView)rootView.findViewById(R.id.level3_img)).setColorFilter(selectedColor);
            }
        });

        // The starting tint follows the stored experience: for example, 2 selects the second image
        // and dims the others. Any value outside 1 to 3, such as 0, leaves all three dimmed until
        // the user taps one.
        switch (profilePresenter.getProfile().getExperience()) {
            case 1:
                ((ImageView)rootView.findViewById(R.id.level1_img)).setColorFilter(selectedColor);
                ((ImageView)rootView.findViewById(R.id.level2_img)).setColorFilter(disabledColor);
                ((ImageView)rootView.findViewById(R.id.level3_img)).setColorFilter(disabledColor);
                break;
            case 2:
                ((ImageView)rootView.findViewById(R.id.level1_img)).setColorFilter(disabledColor);
                ((ImageView)rootView.findViewById(R.id.level2_img)).setColorFilter(selectedColor);
                ((ImageView)rootView.findViewById(R.id.level3_img)).setColorFilter(disabledColor);
                break;
            case 3:
                ((ImageView)rootView.findViewById(R.id.level1_img)).setColorFilter(disabledColor);
                ((ImageView)rootView.findViewById(R.id.level2_img)).setColorFilter(disabledColor);
                ((ImageView)rootView.findViewById(R.id.level3_img)).setColorFilter(selectedColor);
                break;
            default:
                ((ImageView)rootView.findViewById(R.id.level1_img)).setColorFilter(disabledColor);
                ((ImageView)rootView.findViewById(R.id.level2_img)).setColorFilter(disabledColor);
                ((ImageView)rootView.findViewById(R.id.level3_img)).setColorFilter(disabledColor);
        }

        // The topics section is made visible only for a non-null, non-empty list; otherwise its
        // visibility stays as inflated.
        if (profilePresenter.getTopics() != null && !profilePresenter.getTopics().isEmpty()) {
            rootView.findViewById(R.id.topics_layout).setVisibility(View.VISIBLE);
            for (final Topic topic : profilePresenter.getTopics()) {
                // The list layout is passed only so the row gets its layout params; attachToRoot
                // is false, so the row is added explicitly on the next line.
                View topicView = getLayoutInflater().
                        inflate(R.layout.row_preferred_topic,
                                (ViewGroup)rootView.findViewById(R.id.topics_list_layout), false);
                ((ViewGroup)rootView.findViewById(R.id.topics_list_layout)).addView(topicView);
                ((TextView)topicView.findViewById(R.id.name)).setText(topic.getName());
                // Toggles the flag on the Topic itself and updates the checkbox and background to
                // match. For example, tapping an unselected topic sets it to true, shows the
                // checked icon and the selected background.
                topicView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        boolean selected = !topic.isSelected();
                        topic.setSelected(selected);
                        ((ImageView)view.findViewById(R.id.check)).setImageResource(
                                selected ? R.drawable.icon_checkbox_checked : R.drawable.icon_checkbox_unchecked);
                        view.setBackgroundResource(selected ?
                                R.drawable.background_topic_selected : R.drawable.background_topic_unselected);
                    }
                });
                // Rows start with the layout's default look; at build time only topics that are
                // already selected get the checked icon and selected background.
                if (topic.isSelected()) {
                    ((ImageView)topicView.findViewById(R.id.check)).setImageResource(R.drawable.icon_checkbox_checked);
                    topicView.setBackgroundResource(R.drawable.background_topic_selected);
                }
            }
        }
    }

    @Override public void onOmit() {
        // Not allowed to omit
    }

    @Override public void onContinue() {
        // The chosen level and topic flags have already been stored through setLevel and
        // setSelected, so only this fragment is passed on.
        profilePresenter.submitLevel(this);
    }

    /**
     * Matches onOmit doing nothing.
     */
    @Override public boolean isOmittable() {
        return false;
    }
}
