/*
 * Shows a list of stories as thumbnail items with page-number labels, highlights one selected
 * position and reports taps through a callback. setItems replaces the list, rebuilds pageNumberMap
 * to match it and can scroll to the initial position; each bind then reads items, pageNumberMap
 * and selectedPosition for its row. Thumbnails are fetched asynchronously from the active bundle
 * and kept in a small cache keyed by URL, read and written only under the adapter's lock. A tap
 * moves the highlight at once and runs the callback after a short delay.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.util.ArrayList;
import java.util.List;

public class ScrubberAdapter extends RecyclerView.Adapter<ScrubberAdapter.ViewHolder> {

    List<Story> items = new ArrayList<>();
    /**
     * Runs parallel to items, one entry per position: the label number for that story, or -1 when
     * the story skips numbering.
     */
    int[] pageNumberMap;
    /**
     * Holds at most 10 thumbnails, with the least recently used dropped first, so scrolling back
     * over recent items skips a reload.
     */
    final LruCache<String, Drawable> cachedDrawables = new LruCache<>(10);
    int selectedPosition = 0;
    private final RecyclerView recyclerView;
    /**
     * May be null, in which case items get no click listener at all.
     */
    final IRunnableWith2<Story, Integer> onItemSelected;
    private final Drawable placeholderDrawable;

    class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView image;
        final ImageView placeHolderImage;
        final FrameLayout selectedHighlight;
        final TextView title;
        final BoltTheme.FontStyle titleFontStyle;

        public ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_scrubber_item, parent, false));
            titleFontStyle = App.getTheme().getNavigator_title_fontstyle();
            title = itemView.findViewById(R.id.title_label);
            title.setTypeface(App.getTheme().getNavigator_title_font());
            title.setTextColor(App.getTheme().getNavigator_title_text_colour());
            titleFontStyle.apply(title, 12);
            image = itemView.findViewById(R.id.image);
            placeHolderImage = itemView.findViewById(R.id.placeholder_image);
            selectedHighlight = itemView.findViewById(R.id.selected_highlight);
        }

        public void onBind(final Story data, final int position) {
            boolean selected = (position == selectedPosition);
            // Only the first item gets a 10dp start inset; the spacing between items comes from
            // each item's 10dp end padding.
            int startPadding = position == 0 ? Display.dpToPixels(10) : 0;
            int endPadding = Display.dpToPixels(10);
            itemView.setPaddingRelative(startPadding, 0, endPadding, 0);
            int pageNumber = pageNumberMap[position];
            title.setText(titleFontStyle.transform(Integer.toString(pageNumber)));
            // A -1 entry hides the label, and INVISIBLE still keeps its space, so numbered and
            // unnumbered items stay the same size.
            title.setVisibility(pageNumber < 0 ? View.INVISIBLE : View.VISIBLE);
            // Setting null on unselected items clears a highlight left over when this holder was
            // recycled from the selected row.
            selectedHighlight.setBackground(selected ? new ColorDrawable(App.getTheme().getNavigator_selected_tint_colour()) : null);
            placeHolderImage.setImageDrawable(placeholderDrawable);
            itemView.setSelected(selected);
            String url = data.getThumbnailUrl();
            Drawable drawable = getCachedDrawable(url);
            if (drawable == null) {
                image.setImageDrawable(null);
                // The tag records which URL this view is waiting for, so a late load can tell
                // whether the holder has since been rebound to another story.
                image.setTag(url);
                image.setContentDescription(null);
                if (!TextUtils.isEmpty(url)) {
                    image.setContentDescription(data.getTitle());
                    // Posting defers the load until after layout, so the view's measured size can
                    // be used to size the bitmap.
                    image.post(() -> {
                        // use the laid-out image size if sensible, otherwise the placeholder's intrinsic size
                        Size size = image.getHeight() > 0 && image.getHeight() < App.getDevice().getScreenMinorSize()
                            ? new Size(image.getWidth(), image.getHeight())
                            : new Size(placeholderDrawable.getIntrinsicWidth(), placeholderDrawable.getIntrinsicHeight());
                        // If the view still has height 0, or is taller than the screen's shorter
                        // side, the placeholder's intrinsic size is requested instead.
                        BoltBundle.activeBundle.getBitmapDrawable(url, size, bitmap -> {
                            // Drops the result when the view now shows a different URL; a null
                            // bitmap leaves the image empty and caches nothing.
                            if (url.equals(image.getTag()) && bitmap != null) {
                                image.setImageDrawable(bitmap);
                                putCachedDrawable(url, bitmap);
                            }
                        });
                    });
                }
            } else {
                image.setImageDrawable(drawable);
            }

            if (onItemSelected != null) {
                // The position is captured at bind time and is refreshed whenever the row is
                // rebound.
                itemView.setOnClickListener((View view) -> onItemSelected(data, position));
            }
        }
    }

    public ScrubberAdapter(RecyclerView recyclerView, IRunnableWith2<Story, Integer> onItemSelected) {
        this.recyclerView = recyclerView;
        this.onItemSelected = onItemSelected;
        this.placeholderDrawable = App.getTheme().getNavigator_placeholder_image();
    }

    /**
     * Numbers only the stories that don't skip, counting from 1; for skip flags [false, true,
     * false] the map is [1, -1, 2].
     */
    private static int[] computePageNumberMap(List<Story> items) {
        int[] map = new int[items.size()];
        int counter = 1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getNavigatorStyle().skipPageNumber) {
                map[i] = -1;
            } else {
                map[i] = counter++;
            }
        }
        return map;
    }

    private Drawable getCachedDrawable(String url) {
        synchronized (this) {
            return cachedDrawables.get(url);
        }
    }

    /**
     * The highlight moves at once, and the callback runs 250 ms later on the RecyclerView; with no
     * RecyclerView the callback is never run.
     */
    private void onItemSelected(Story story, int position) {
        setSelectedPosition(position);
        if (recyclerView == null)
            return;
        recyclerView.postDelayed(() -> onItemSelected.run(story, position), 250);
    }

    private void putCachedDrawable(String url, Drawable drawable) {
        synchronized (this) {
            cachedDrawables.put(url, drawable);
        }
    }

    private void scrollToSelectedItem() {
        if (recyclerView == null)
            return;
        // Posting lets any pending layout from a data change finish before scrolling.
        recyclerView.post(() -> {
            if (recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().scrollToPosition(selectedPosition);
            }
        });
    }

    private void selectItem(int position) {
        setSelectedPosition(position);
        scrollToSelectedItem();
    }

    /**
     * Rebinds both the old and the new row so the highlight moves; choosing the current position
     * does nothing.
     */
    private void setSelectedPosition(int position) {
        if (selectedPosition != position) {
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            notifyItemChanged(selectedPosition);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Story data = items.get(position);
        holder.onBind(data, position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    /**
     * Finds the first item with the same absolute URL; if none matches, the selection stays
     * unchanged.
     */
    public void selectStory(Story story) {
        if (story == null)
            return;
        String absoluteUrl = story.getAbsoluteUrl();
        for (int i = 0; i < items.size(); i++) {
            Story s = items.get(i);
            if (absoluteUrl.equals(s.getAbsoluteUrl())) {
                selectItem(i);
                return;
            }
        }
    }

    public void setItems(List<Story> items, int initialPosition, boolean shouldScroll) {
        this.items = items;
        // Set directly without a per-item notify, because notifyDataSetChanged rebinds every row
        // anyway.
        this.selectedPosition = initialPosition;
        this.pageNumberMap = computePageNumberMap(items);
        notifyDataSetChanged();
        if (shouldScroll)
            scrollToSelectedItem();
    }
}
