/*
 * Drives a filterable post explorer. loadData reads the stored filter polls, select and deselect
 * build a "key:value" filter list and start a Navigate task, and onScroll pages further results by
 * sending the ids already shown. Single-option polls are folded into one synthetic poll named
 * "others", whose option values are indexes mapped back to the real poll names through indexNames.
 * The busy flag blocks new requests while a task runs. initialLoad decides whether a response
 * replaces the filters and posts or is appended, and endReached stops paging once a page comes
 * back empty.
 */
package net.norderio.androidapps.presenter;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.data.net.content.Navigate;
import net.norderio.androidapps.definition.Poll;
import net.norderio.androidapps.definition.PollOption;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.fragments.ExplorerFragment;

public class NavigatorPresenter extends AsyncPresenter implements Navigate.NavigateCallback {
    private final ExplorerFragment view;
    private boolean busy = false;
    private boolean initialLoad;
    private boolean endReached = false;
    /**
     * Maps the value of each "others" option (0, 1, 2, ...) to the name of the single-option poll
     * it replaced. It is rebuilt in both loadData and onNavigated.
     */
    private SparseArray<String> indexNames;
    /**
     * Keys are poll names and values are the chosen option values. A key prefixed with "sub" is
     * removed whenever the category of the same name is selected again or deselected.
     */
    private HashMap<String, Integer> selectedFilters;

    public NavigatorPresenter(ExplorerFragment view) {
        this.view = view;
    }

    @Override
    public void loadData() {
        // Cancels any running request and resets the paging flags before the filters are rebuilt
        // from the database. The posts are cleared and an empty post list is passed to
        // onFiltersLoaded, so the screen starts with no results.
        cancelTask();
        busy = false;
        initialLoad = true;
        endReached = false;
        view.clearPosts();
        selectedFilters = new HashMap<>();

        ArrayList<Poll> filters = AppDatabase.getFilters(view.getContext());
        int others = 0;
        Poll othersPoll = new Poll();
        othersPoll.setName("others");
        indexNames = new SparseArray<>();

        // Add special filter with all non-grouped filters. This way we reach to show as just one poll.
        Iterator<Poll> it = filters.iterator();

        while (it.hasNext()) {
            Poll p = it.next();

            // Example: for stored polls A (3 options), B (1 option) and C (1 option), B becomes
            // others option 0 and C becomes option 1. indexNames then holds 0->B and 1->C, and
            // only A stays in filters.
            if (p.getOptions().size() == 1) {
                PollOption o = new PollOption();
                o.setDescription(p.getDescription());
                o.setValue(others++);
                othersPoll.getOptions().add(o);
                indexNames.put(others - 1, p.getName());
                it.remove();
            }
        }

        view.onFiltersLoaded(filters, othersPoll, new ArrayList<>());
    }

    /**
     * Calls loadData and returns true whenever initialLoad is false, which is the case before the
     * first load and again after onNavigated has handled a first page. Otherwise it returns false.
     */
    public boolean isReady() {
        if (!initialLoad) {
            loadData();
            return true;
        }

        return false;
    }

    /**
     * Reloads from scratch only when no request is running and the view holds no posts.
     */
    public void reloadIfEmpty() {
        if (!busy && (view.getPosts() == null || view.getPosts().isEmpty())) {
            loadData();
        }
    }

    public void select(String category, int id) {
        if (!busy) {
            view.setFiltersVisible(false);
            view.setLoading(true);

            // For the "others" poll, id is an index into indexNames and the real poll name is
            // stored with value 1. For a normal poll, the option id itself is stored under the
            // category.
            if (category.equals("others")) {
                selectedFilters.put(indexNames.get(id), 1);
            } else {
                selectedFilters.put(category, id);

                // If last selected filter was subfilter, remove it
                if (selectedFilters.containsKey("sub" + category)) {
                    selectedFilters.remove("sub" + category);
                }
            }

            view.clearPosts();
            endReached = false;
            // An empty id string asks for the first page. Setting initialLoad makes onNavigated
            // rebuild the filters from the response instead of appending.
            task = new Navigate(this, "", buildFilterParam());
            task.execute();
            busy = true;
            initialLoad = true;

            AppApplication.trackScreen("Navigator/" + buildFilterParam());
        }
    }

    public void refresh() {
        cancelTask();
        busy = false;
        view.setLoading(false);
    }

    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalCount) {
        // Fetches more once the last visible row is within five rows of the end. For example, with
        // 30 items and rows 20 to 24 visible, 20 + 5 >= 25 triggers a request.
        if (!busy && !endReached && firstVisibleItem + visibleItemCount >= totalCount - 5) {
            String filterParam = buildFilterParam();

            if (filterParam == null || filterParam.isEmpty()) {
                // Nothing to filter. Avoid querying.
                return;
            }

            // busy is set only after the filter check, so a scroll with no filters selected leaves
            // the presenter idle.
            busy = true;
            StringBuilder alreadyFetchedIds = new StringBuilder();

            if (view.getPosts() != null && !view.getPosts().isEmpty()) {
                for (Post2 post : view.getPosts()) {
                    alreadyFetchedIds.append(post.getId());
                    alreadyFetchedIds.append(",");
                }

                // Drops the trailing comma, so ids 4 and 9 give "4,9".
                alreadyFetchedIds.deleteCharAt(alreadyFetchedIds.length() - 1);
            }

            task = new Navigate(this, alreadyFetchedIds.toString(), filterParam);
            task.execute();
        }
    }

    /**
     * Joins the selections as "key:value" pairs separated by commas, in HashMap iteration order.
     * For example, {category=6, subcategory=2} can give "category:6,subcategory:2". Returns null
     * when nothing is selected or loadData has not yet created the map.
     */
    private String buildFilterParam() {
        StringBuilder filters;

        if (selectedFilters != null && !selectedFilters.isEmpty()) {
            filters = new StringBuilder();

            Iterator it = selectedFilters.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, Integer> pair = (Map.Entry) it.next();

                filters.append(pair.getKey());
                filters.append(":"); // eg: category:6
                filters.append(pair.getValue());

                if (it.hasNext()) {
                    filters.append(",");
                }
            }

            return filters.toString();
        }

        return null;
    }

    public void deselect(String category, int id) {
        if (!busy) {
            if (category.equals("others")) {
                // For "others", the index is translated back to the real poll name before removal,
                // mirroring select.
                selectedFilters.remove(indexNames.get(id));
            } else {
                selectedFilters.remove(category);

                // If last selected filter was subfilter, remove it
                if (selectedFilters.containsKey("sub" + category)) {
                    selectedFilters.remove("sub" + category);
                }
            }

            // Removing the last filter falls back to the unfiltered state of loadData instead of
            // querying with no filter.
            if (selectedFilters.isEmpty()) {
                loadData();
            } else {
                view.setFiltersVisible(false);
                view.setLoading(true);
                view.clearPosts();
                endReached = false;
                task = new Navigate(this, "", buildFilterParam());
                task.execute();
                busy = true;
                initialLoad = true;
            }
        }
    }

    @Override
    public void onError(String text) {
        // Clears busy so selections and scrolling work again. The error text is shown as the
        // view's title.
        busy = false;
        view.setLoading(false);
        view.setActivityTitle(text);
        task = null;
    }

    @Override
    public void onNavigated(ArrayList<Post2> posts, ArrayList<Poll> filters) {
        // An empty page stops onScroll requests until a new selection or loadData resets
        // endReached.
        endReached = posts.isEmpty();

        int others = 0;
        Poll othersPoll = new Poll();
        othersPoll.setName("others");
        indexNames = new SparseArray<>();

        // Add special filter with all non-grouped filters. This way we reach to show as just one poll.
        Iterator<Poll> it = filters.iterator();

        while (it.hasNext()) {
            Poll p = it.next();

            // Here a single-option poll joins "others" only when its option's description equals
            // the poll's own description. Selected entries are marked voted so they show as
            // chosen.
            if (p.getOptions().size() == 1 && p.getDescription().equals(p.getOptions().get(0).getDescription())) {
                // Moved to special sub-filter with no name
                PollOption o = new PollOption();
                o.setDescription(p.getDescription());
                o.setValue(others++);

                if (selectedFilters.containsKey(p.getName())) {
                    o.markVoted();
                }

                othersPoll.getOptions().add(o);

                indexNames.put(others - 1, p.getName());

                it.remove();
            } else if (p.getOptions().size() == 1 && !selectedFilters.containsKey(p.getName())) {
                // Drop single-option filters that are not selected
                it.remove();
            } else {
                if (selectedFilters.containsKey(p.getName())) {
                    for (PollOption option : p.getOptions()) {
                        // Marks the option whose value matches the stored selection for this poll.
                        if (selectedFilters.get(p.getName()) == option.getValue()) {
                            option.markVoted();
                        }
                    }
                }
            }
        }

        // The first response after loadData or a new selection replaces the filters and posts in
        // one call. Later pages are only appended.
        if (initialLoad) {
            initialLoad = false;
            view.onFiltersLoaded(filters, othersPoll, posts);
        } else {
            view.addPosts(posts);
        }

        busy = false;
        view.setLoading(false);
        task = null;
    }
}
