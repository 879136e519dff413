/*
 * Shows tracks in a RecyclerView and loads them page by page, with a null entry in the list
 * standing for a loading footer row. attachToRecyclerView installs the adapter and a scroll
 * listener. When the last row becomes visible, loadMore appends the footer, increments the page
 * and calls the subclass's loadPage through requestPage. appendTracks takes each page of results:
 * it drops the last row and appends the tracks. The loading flag blocks further requests until
 * setLoading(false), removeLoadingFooter or clearLoadingState resets it; appendTracks leaves it
 * set.
 */
package ru.zalrarel.livecajon.ui.adapter;

import android.databinding.DataBindingUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.zalrarel.livecajon.databinding.LayoutLoadingBinding;
import ru.zalrarel.livecajon.databinding.LayoutTrackBinding;
import ru.zalrarel.livecajon.model.Track;

abstract public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.BaseViewHolder> {

    /**
     * View type of the null footer entry; track rows get the default type 0 from super.
     */
    private static final int TYPE_FOOTER = -1;
    /**
     * Tracks asked for per page; a shorter page is the last one.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Rows in display order; a null element is the loading footer.
     */
    private List<Track> tracks;
    private View footerView;
    private boolean loadingShown;

    /**
     * Page number of the last request. loadMore increments it before requesting, so the first
     * request after attach asks for page 1.
     */
    private int page;
    private OnTrackActionListener listener;
    private boolean loading;
    /**
     * Set only by appendTracks, from the size of the page just received; while true, scrolling
     * asks for no more pages.
     */
    private boolean endReached;
    private boolean resetPending;
    /**
     * Written by requestPage as the row count plus one; for example, 20 tracks plus the footer
     * give 22.
     */
    private int threshold;

    public TrackListAdapter() {
        tracks = new ArrayList<>();
        page = 0;
        loading = false;
        endReached = false;
        resetPending = false;
        threshold = 0;
    }

    /**
     * Called with the loading flag already set, with a 1-based page number and PAGE_SIZE as
     * rowsPerPage.
     */
    abstract public void loadPage(int page, int rowsPerPage);

    public interface OnTrackActionListener {
        void onTrackClick(Track track);

        void onTrackLongClick(Track track);

        void onTrackMenu(Track track, View view);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType != TYPE_FOOTER) {
            LayoutTrackBinding binding = LayoutTrackBinding.inflate(inflater, parent, false);
            return new TrackViewHolder(binding.getRoot());
        } else {
            LayoutLoadingBinding footerBinding = LayoutLoadingBinding.inflate(inflater, parent, false);
            // Keeps only the most recently created footer view; each new footer holder replaces
            // it.
            footerView = footerBinding.getRoot();
            return new FooterViewHolder(footerView);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Footer holders and null entries are not bound, so the footer shows its layout as
        // inflated.
        if (holder instanceof TrackViewHolder && tracks.get(position) != null) {
            TrackViewHolder trackViewHolder = (TrackViewHolder) holder;
            Track track = tracks.get(position);
            trackViewHolder.setPosition(position);
            trackViewHolder.bind(track);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public int getItemViewType(int position) {
        return tracks.get(position) == null ? TYPE_FOOTER : super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // Track ids come from Track.getId; the footer has NO_ID.
        return tracks.get(position) == null ? RecyclerView.NO_ID : tracks.get(position).getId();
    }

    @Override
    public int getItemCount() {
        // Counts the footer too, so while it is shown the count is the number of tracks plus one.
        return tracks.size();
    }

    /**
     * The paging listener is added only for a LinearLayoutManager. An empty list starts the first
     * load right away, with page reset to 0 so that loadMore requests page 1.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Index of the last row. Example: with 20 rows it is 19, and when row 19 is
                    // the last visible one and no load is running, the next page is requested.
                    int totalItemCount = layoutManager.getItemCount() - 1;
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Load the next page once the last item becomes visible
                    if (!loading && lastVisibleItem == totalItemCount && !endReached) {
                        loadMore();
                    }
                }
            });
        }

        if (tracks.size() == 0) {
            page = 0;
            loadMore();
        }
    }

    /**
     * appendTracks, addTrack with removeLastElement true and removeLoadingFooter take the footer
     * out again, each by dropping the last row.
     */
    public void addLoadingFooter() {
        tracks.add(null);
        notifyItemInserted(tracks.size() - 1);
    }

    /**
     * Adds the footer first, then advances the page, then requests it, so the footer is in the
     * list before loadPage runs.
     */
    private void loadMore() {
        addLoadingFooter();
        page++;
        setHasMore(true);
        requestPage();
    }

    /**
     * Only records the flag in loadingShown; no rows are added or removed.
     */
    public void setHasMore(boolean hasMore) {
        this.loadingShown = hasMore;
    }

    /**
     * Empties the list and asks for page 1 without adding a footer row; the request goes out only
     * if no load is running.
     */
    public void reset() {
        page = 1;
        resetPending = true;
        tracks.clear();
        notifyDataSetChanged();
        requestPage();
    }

    /**
     * Single gate for every load: it returns at once while loading is set, and otherwise sets the
     * flag and passes the page to loadPage.
     */
    private void requestPage() {
        if (loading) {
            return;
        }

        loading = true;
        threshold = tracks.size() + 1;
        loadPage(page, PAGE_SIZE);
    }

    /**
     * Resets all loading flags, then removes the last row whatever it holds; on an empty list only
     * the flags change. notifyDataSetChanged redraws every row.
     */
    public void removeLoadingFooter() {
        resetPending = false;
        loadingShown = false;
        loading = false;

        if (tracks.size() > 0) {
            tracks.remove(tracks.size() - 1);
        }

        notifyDataSetChanged();
    }

    /**
     * Resets the same flags as removeLoadingFooter but leaves the rows as they are.
     */
    public void clearLoadingState() {
        resetPending = false;
        loadingShown = false;
        loading = false;
    }

    /**
     * The parameter tracks shadows the field, so this.tracks is the adapter's list. The last row
     * is dropped whether or not it is null.
     */
    public void appendTracks(List<Track> tracks) {
        // The last element is the loading footer
        if (this.tracks.size() > 0) {
            int lastIndex = this.tracks.size() - 1;
            this.tracks.remove(lastIndex);
            notifyItemRemoved(lastIndex);
        }

        int startPos = this.tracks.size();
        this.tracks.addAll(tracks);
        // With PAGE_SIZE 20, a page of 20 keeps paging on, while 19 tracks or an empty page set
        // endReached.
        endReached = tracks.size() < PAGE_SIZE;
        int count = tracks.size();
        if (count > 0) {
            notifyItemRangeInserted(startPos, count);
        }
    }

    /**
     * Appends one track; with removeLastElement true the last row, usually the footer, is dropped
     * first with its own removal notice.
     */
    public void addTrack(Track track, boolean removeLastElement) {
        if (removeLastElement && this.tracks.size() > 0) {
            int lastIndex = this.tracks.size() - 1;
            this.tracks.remove(lastIndex);
            notifyItemRemoved(lastIndex);
        }

        this.tracks.add(track);
        notifyItemInserted(this.tracks.size() - 1);
    }

    /**
     * Returns this so the call can be chained.
     */
    public TrackListAdapter setListener(OnTrackActionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * No bounds check here: an invalid position makes List.remove throw IndexOutOfBoundsException.
     */
    public void removeAt(int position) {
        this.tracks.remove(position);
        notifyItemRemoved(position);
    }

    class TrackViewHolder extends BaseViewHolder {
        private final LayoutTrackBinding binding;
        private Track track;
        private int position;

        public TrackViewHolder(View itemView) {
            super(itemView);
            binding = DataBindingUtil.bind(itemView);
        }

        public void bind(final Track track) {
            this.track = track;
            // With no binding, bind only stores the track.
            if (binding != null) {
                // Builds a label such as "120, 4/4 p:3" for bpm 120, dimensions 4 and 4, and 3
                // pages.
                binding.setTrackName(track.getBpm() + ", " + track.getDimensionUp() + "/" + track.getDimensionDown() + " p:" + track.getPages().size());
                binding.setTrack(track);
                // Click goes to onTrackClick, long press to onTrackMenu with the row view, and
                // onRelease to onTrackLongClick. A long press counts as handled only when a
                // listener is set.
                binding.setClickHandler(new OnTrackTouchListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onTrackClick(track);
                        }
                    }

                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            listener.onTrackMenu(track, itemView);
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public void onRelease(View v) {
                        if (listener != null) {
                            listener.onTrackLongClick(track);
                        }
                    }
                });
            }
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    private class FooterViewHolder extends BaseViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Common holder type, so the adapter can be typed over both track and footer rows.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

    }

    public interface OnTrackTouchListener {
        void onClick(View v);

        /**
         * Returns whether the long press was handled.
         */
        boolean onLongClick(View v);

        void onRelease(View v);
    }
}
