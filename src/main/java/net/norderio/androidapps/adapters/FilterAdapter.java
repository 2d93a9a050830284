/*
 * Shows search filters as a vertical list in which each row lays out one poll's options as
 * wrapping buttons in a TableLayout. setFilters splits the given polls: the last answered one
 * becomes the selected filter, shown first with image buttons, and the unanswered ones follow. A
 * custom filter that has options is slotted between them. getItemViewType and onBindViewHolder map
 * each row position back to one of these three sources by offsets. Clicking a button passes the
 * poll name and option value to the ExplorerFragment, which loads posts or search posts.
 */
package net.norderio.androidapps.adapters;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Poll;
import net.norderio.androidapps.definition.PollOption;
import net.norderio.androidapps.ui.fragments.ExplorerFragment;
import net.norderio.androidapps.util.ImageLoader;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Polls that were not answered, in the order given; they fill the rows after the selected and
     * custom filter rows.
     */
    private final ArrayList<Poll> items = new ArrayList<>();
    private final ExplorerFragment listener;
    /**
     * Copy of the last answered poll passed to setFilters, or null; when set it occupies row 0.
     */
    private Poll selectedFilter;
    /**
     * Copy of the custom filter, kept only when it has at least one option; when set it takes the
     * row right after the selected filter.
     */
    private Poll customFilter;
    /**
     * When true, poll names use the popup color instead of the normal text color; it is read at
     * bind time, so rows already bound keep their color until rebound.
     */
    private boolean popupStyle;

    public FilterAdapter(ExplorerFragment listener) {
        this.listener = listener;
    }

    public void setPopupStyle(boolean popupStyle) {
        this.popupStyle = popupStyle;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && selectedFilter != null) {       // First item shows the selected filter
            return 50;
        }
        return 51;
    }

    public Poll getSelectedFilter() {
        return selectedFilter;
    }

    @Override
    public int getItemCount() {
        // Example: 4 unanswered polls, one answered poll and a custom filter give 4 + 1 + 1 = 6
        // rows.
        return items.size() + (selectedFilter == null ? 0 : 1) + (customFilter == null ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // Both types inflate the same layout and differ only in the holder; any other type yields
        // null.
        switch (viewType) {
            case 50:
                view = inflater.inflate(R.layout.filter_grid, parent, false);
                return new DefaultFilterHolder(view);
            case 51:
                view = inflater.inflate(R.layout.filter_grid, parent, false);
                return new FilterHolder(view);
            default:
                return null;
        }
    }

    /**
     * Replaces all content, so state is reset first and a null list leaves only a possible custom
     * filter. If several polls are answered, each overwrites selectedFilter and only the last is
     * kept.
     */
    public void setFilters(ArrayList<Poll> filters, Poll customFilter) {
        items.clear();
        selectedFilter = null;
        this.customFilter = null;
        if (filters != null) {
            for (Poll filter : filters) {
                if (filter.isAnswered()) {
                    selectedFilter = new Poll(filter);
                } else {
                    items.add(filter);
                }
            }
        }
        if (customFilter != null && !customFilter.getOptions().isEmpty()) {
            this.customFilter = new Poll(customFilter);
        }
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof DefaultFilterHolder) {
            ((DefaultFilterHolder) viewHolder).bindDefault(selectedFilter, listener);
        } else if (viewHolder instanceof FilterHolder) {
            // The custom filter sits at index 0 when there is no selected filter and at index 1
            // otherwise; every other FilterHolder row subtracts both present rows to reach items.
            // Example: with both present, position 2 maps to items[0].
            if (customFilter == null || position != (selectedFilter == null ? 0 : 1)) {
                ((FilterHolder) viewHolder).bindFilter(items.get(position - (selectedFilter == null ? 0 : 1) - (customFilter == null ? 0 : 1)), listener);
            } else {
                ((FilterHolder) viewHolder).bindFilter(customFilter, listener);
            }
        }
    }


    /**
     * Binds one unanswered or custom poll. Voted options are highlighted with a close icon and
     * call loadSearchPosts when clicked, while the others call loadPosts. All buttons get the
     * widest measured width and wrap into new table rows at the screen width less 20 dp.
     */
    private class FilterHolder extends RecyclerView.ViewHolder {

        public FilterHolder(View itemView) {
            super(itemView);
        }

        public void bindFilter(final Poll poll, final ExplorerFragment listener) {
            if (poll.getDescription() != null) {
                itemView.findViewById(R.id.name).setVisibility(View.VISIBLE);
                ((TextView) itemView.findViewById(R.id.name)).setTextColor(ContextCompat.getColor(itemView.getContext(),
                        popupStyle ? R.color.popupFiltersName : R.color.text));
                ((TextView) itemView.findViewById(R.id.name)).setText(poll.getDescription());
            } else {
                itemView.findViewById(R.id.name).setVisibility(View.GONE);
            }

            TableLayout optionsLayout = itemView.findViewById(R.id.options_layout);
            // Holders are recycled, so the rows of the previously bound poll are removed before
            // rebuilding.
            optionsLayout.removeAllViews();
            // A row must exist before inflating, because each button is inflated against the last
            // row so that it gets TableRow.LayoutParams, which the margin read below casts to.
            optionsLayout.addView(new TableRow(itemView.getContext()));
            // With a single option the column is not stretched, so the lone button keeps its own
            // width.
            optionsLayout.setStretchAllColumns(poll.getOptions().size() > 1);
            // Buttons are collected first and placed only after the loop, because the common width
            // is known only once every option has been measured.
            View[] rows = new View[poll.getOptions().size()];
            int width = 0;
            int slotWidth = 0;
            int i = 0;
            for (final PollOption option : poll.getOptions()) {

                View optionView = LayoutInflater.from(itemView.getContext())
                        .inflate(R.layout.filter_button, (ViewGroup) optionsLayout.getChildAt(optionsLayout.getChildCount() - 1), false);
                ((TextView) optionView.findViewById(R.id.text)).setText(option.getDescription());
                rows[i++] = optionView;

                if (option.isVoted()) {
                    ((TextView) optionView.findViewById(R.id.text)).setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.buttonText));
                    optionView.findViewById(R.id.text).setBackgroundResource(R.drawable.background_filter_selected);
                    optionView.findViewById(R.id.close).setVisibility(View.VISIBLE);
                    optionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.loadSearchPosts(poll.getName(), option.getValue());
                        }
                    });
                } else {
                    ((TextView) optionView.findViewById(R.id.text)).setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text));
                    optionView.findViewById(R.id.text).setBackgroundResource(R.drawable.background_filter);
                    optionView.findViewById(R.id.close).setVisibility(View.GONE);
                    optionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.loadPosts(poll.getName(), option.getValue());
                        }
                    });
                }

                // Zero for both specs means an unspecified size, so this yields the button's
                // natural width, unconstrained by any parent.
                optionView.measure(0,0);
                if (optionView.getMeasuredWidth() > width) {
                    width = optionView.getMeasuredWidth();
                    // slotWidth is the space one button takes in a row: the widest width plus the
                    // left margin on both sides, with the right margin taken equal to the left. It
                    // is updated only with a new maximum, so it always matches width.
                    slotWidth = ((TableRow.LayoutParams) optionView.getLayoutParams()).leftMargin * 2 + width;
                }
            }

            int totalWidth = 0;
            // Usable width is the screen width in pixels minus 20 dp, converted with the display
            // density.
            int maxWidth = itemView.getResources().getDisplayMetrics().widthPixels - (int) (itemView.getResources().getDisplayMetrics().density * 20.0F);
            for (View optionView : rows) {
                totalWidth += slotWidth;
                // Wraps when the next slot would overflow. With slotWidth = 300 and maxWidth = 1020,
                // three buttons fit (900) and the fourth (1200) starts a new row.
                if (totalWidth > maxWidth) {
                    totalWidth = slotWidth;
                    optionsLayout.addView(new TableRow(itemView.getContext()));
                }
                ((TableRow) optionsLayout.getChildAt(optionsLayout.getChildCount() - 1)).addView(optionView);
                // Every button takes the widest width so the columns line up across rows.
                optionView.getLayoutParams().width = width;
            }
        }
    }

    /**
     * Binds the selected filter in row 0 as fixed-width image buttons without a poll name; every
     * click calls loadPosts, including a click on the voted option.
     */
    private class DefaultFilterHolder extends RecyclerView.ViewHolder {

        public DefaultFilterHolder(View itemView) {
            super(itemView);
            // The name is hidden once here because this holder type is only bound to the selected
            // filter, which shows no name.
            itemView.findViewById(R.id.name).setVisibility(View.GONE);
        }

        public void bindDefault(final Poll poll, final ExplorerFragment listener) {
            TableLayout optionsLayout = itemView.findViewById(R.id.options_layout);
            optionsLayout.removeAllViews();

            TableRow tableRow = new TableRow(itemView.getContext());
            optionsLayout.addView(tableRow);
            // Stretching applies to every row, so at these densities the buttons widen to fill
            // each row.
            if (AppApplication.getDensity() <= 240) {
                optionsLayout.setStretchAllColumns(true);
            }
            int actualWidth = 0;
            int maxWidth = itemView.getResources().getDisplayMetrics().widthPixels - (int) (AppApplication.getDensity() * 20.0F);
            // Wrapping uses this fixed dimension rather than measuring. With buttonWidth 200 and
            // maxWidth 1000, five buttons fit exactly (1000 is not over 1000) and the sixth opens
            // a new row.
            int buttonWidth = itemView.getResources().getDimensionPixelSize(R.dimen.default_filter_button_width);

            for (final PollOption option : poll.getOptions()) {
                View optionView = LayoutInflater.from(itemView.getContext())
                        .inflate(R.layout.filter_button_default,(ViewGroup) optionsLayout.getChildAt(optionsLayout.getChildCount() - 1), false);
                ((TextView) optionView.findViewById(R.id.text)).setText(option.getDescription());
                // The image load is tied to the fragment passed as listener.
                ImageLoader.loadFragmentImage(option.getImage(), listener, optionView.findViewById(R.id.image));
                actualWidth += buttonWidth;
                if (actualWidth > maxWidth) {
                    actualWidth = buttonWidth;
                    // tableRow always refers to the newest row, so the last one can be adjusted
                    // after the loop.
                    tableRow = new TableRow(itemView.getContext());
                    optionsLayout.addView(tableRow);
                }
                optionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        listener.loadPosts(poll.getName(), option.getValue());
                    }
                });
                ((TableRow) optionsLayout.getChildAt(optionsLayout.getChildCount() - 1)).addView(optionView);
            }

            // Only the last row is shrunk to its content and centered, so a partly filled final
            // row sits in the middle. The cast holds because TableLayout gave the row
            // TableLayout.LayoutParams when it was added.
            tableRow.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            ((TableLayout.LayoutParams) tableRow.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        }

    }
}
