/*
 * A bottom-sheet dialog lets the user pick one story from a horizontal list, with an optional
 * strip of section buttons above it for jumping to the first story of a section. The host calls
 * setItems and setEventListener, then one of the show methods. When the view is created, both the
 * section strip and the adapter are built from the same items, defaultPosition and
 * selectedSection. Calling setItems again rebuilds both. Scrolling the story list keeps the
 * matching section button in view. Show, select, dismiss and cancel are all reported to the
 * listener.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.adapter.ScrubberAdapter;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.LayoutDirectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScrubberFragment extends BottomSheetDialogFragment {
    public interface EventListener {
        void onSelected(Story item, int index);
        void onOpen();
        void onClose();
    }

    /**
     * Starts empty in the constructor, so the populate methods can run before setItems has been
     * called.
     */
    private List<Story> items;
    /**
     * The index of the story shown when no section has been picked. Changing it through setItems
     * clears the picked section and the saved scroll state.
     */
    private int defaultPosition;
    private ScrubberAdapter adapter;
    private EventListener eventListener;
    /**
     * The layout manager state saved by setItems when the index is unchanged. populateAdapter
     * restores it so a refresh does not move the list.
     */
    private Parcelable recyclerViewState;
    private RecyclerView recyclerView;
    private HorizontalScrollView sectionScrollView;
    private LinearLayout sectionsView;
    /**
     * Set by a section button click and cleared when the default index changes. While it is set,
     * the first story of this section wins over defaultPosition.
     */
    private String selectedSection;
    /**
     * Maps each non-empty section name to its single button, built in order of first appearance.
     * The scroll listener reads it to find the button to bring into view.
     */
    final HashMap<String, MaterialButton> sectionButtons;
    final RecyclerView.OnScrollListener scrollListener =
            new RecyclerView.OnScrollListener() {
                // Holds the last position handled, so repeated scroll callbacks for the same
                // position do nothing. It starts at -1.
                int visibleItemIndex = -1;

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (sectionButtons.isEmpty()) {
                        return;
                    }

                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager == null) {
                        return;
                    }

                    int currentPosition;

                    // When the list cannot scroll further toward its end (the left in RTL), the
                    // last fully visible item is used. This lets the final stories, which can
                    // never become the first visible item, still bring their section into view.
                    if (!recyclerView.canScrollHorizontally(LayoutDirectionUtils.isRtl() ? -1 : 1)) {
                        currentPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    } else {
                        currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    }

                    // Return if ScrollView already handled
                    if (visibleItemIndex == currentPosition) {
                        return;
                    }

                    // This is stored before the range check, so a NO_POSITION result (-1) is also
                    // remembered and skipped next time.
                    visibleItemIndex = currentPosition;

                    if (currentPosition >= items.size() || currentPosition < 0) {
                        return;
                    }

                    Story current = items.get(currentPosition);
                    String section = current.getSection();

                    if (TextUtils.isEmpty(section)) {
                        return;
                    }

                    MaterialButton button = sectionButtons.get(section);
                    if (button == null) {
                        return;
                    }

                    Rect visibleRect = new Rect();
                    boolean visible = button.getGlobalVisibleRect(visibleRect);

                    // The strip only scrolls when the button is hidden or clipped, which shows up
                    // as a visible rect smaller than the button. It moves the strip and never
                    // changes which button is selected.
                    if (!visible || button.getHeight() != visibleRect.height() || button.getWidth() != visibleRect.width()) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
                        // In LTR the target places the button's left edge one margin from the
                        // strip's start. For example, left = 300 px and marginEnd = 30 px gives
                        // scrollX 270. In RTL the button's right edge is aligned to the strip's
                        // right side instead. The result is clamped at 0.
                        int scrollTarget = LayoutDirectionUtils.isRtl()
                                ? button.getRight() - sectionScrollView.getWidth() + lp.getMarginEnd()
                                : button.getLeft() - lp.getMarginEnd();
                        ObjectAnimator.ofInt(sectionScrollView, "scrollX", Math.max(scrollTarget, 0))
                                .setDuration(500)
                                .start();
                    }
                }
            };

    public ScrubberFragment() {
        items = new ArrayList<>();
        selectedSection = null;
        sectionButtons = new HashMap<>();
    }

    private void onClose() {
        if (eventListener != null) {
            eventListener.onClose();
        }
    }

    /**
     * Selection is reported first and then dismiss runs, which also fires onClose. The listener
     * therefore sees onSelected followed by onClose.
     */
    private void onItemSelected(Story item, int index) {
        if (eventListener != null) {
            eventListener.onSelected(item, index);
        }

        dismiss();
    }

    private void onShow() {
        if (eventListener != null) {
            eventListener.onOpen();
        }
    }

    /**
     * Populate 'RecyclerView' with stories
     */
    private void populateAdapter() {
        // The adapter is null until onCreateView runs. onCreateView calls this method again once
        // the adapter exists.
        if (adapter == null) {
            return;
        }

        // orElse evaluates its argument eagerly, so defaultPosition must be a valid index into
        // items even when a story of the selected section is found. An empty list has no item.
        Story item = this.items.stream()
                .filter(e -> !TextUtils.isEmpty(selectedSection) && selectedSection.equals(e.getSection()))
                .findFirst()
                .orElse(this.items.isEmpty() ? null : this.items.get(defaultPosition));

        // Saved state is restored only when a view and layout manager exist. The adapter is told
        // to position the list itself only when no state will be restored. indexOf returns -1 when
        // item is null for an empty list.
        boolean reloadRecyclerViewState = recyclerView != null
                && recyclerView.getLayoutManager() != null
                && recyclerViewState != null;

        adapter.setItems(this.items, this.items.indexOf(item), !reloadRecyclerViewState);

        if (reloadRecyclerViewState) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    /**
     * Populate 'HorizontalScrollView' with section buttons
     */
    private void populateSectionScrollView() {
        // This does nothing before onCreateView has found the views. sectionScrollView is used
        // below only when sectionsView is present.
        if (sectionsView == null) {
            return;
        }

        sectionsView.removeAllViews();
        sectionButtons.clear();

        BoltTheme theme = App.getTheme();
        Context context = getContext();
        // The strip is hidden when the theme turns it off, when the fragment is detached, or when
        // there are no stories. Passing this check ensures that the items.get below has at least
        // one story.
        boolean visible = theme.isNavigator_sectionpicker_visible() && context != null && !items.isEmpty();

        if (!visible) {
            sectionScrollView.setVisibility(View.GONE);
            return;
        }

        sectionScrollView.setVisibility(View.VISIBLE);

        final Typeface typeface = theme.getNavigator_sectionpicker_font();
        final int padding = Display.dpToPixels(10);
        final int margin = Display.dpToPixels(5);

        // For button tinting
        int[][] colorStates = new int[][] {
                new int[] { -android.R.attr.state_selected },
                new int[] { android.R.attr.state_selected }
        };
        int[] fillColorStates = new int[] {
                theme.getNavigator_sectionpicker_section_background_colour(),
                theme.getNavigator_sectionpicker_selected_section_background_colour()
        };
        int[] textColorStates = new int[] {
                theme.getNavigator_sectionpicker_section_text_colour(),
                theme.getNavigator_sectionpicker_selected_section_text_colour()
        };
        int[] borderColorStates = new int[] {
                theme.getNavigator_sectionpicker_section_border_colour(),
                theme.getNavigator_sectionpicker_selected_section_border_colour()
        };

        // A button is selected only if its first story is this item. For example, with sections
        // [A, A, B], defaultPosition 1 and no section picked, item is story 1. The A button
        // belongs to story 0 and the B button to story 2, so neither button is selected.
        Story item = this.items.stream()
                .filter(e -> !TextUtils.isEmpty(selectedSection) && selectedSection.equals(e.getSection()))
                .findFirst()
                .orElse(this.items.get(defaultPosition));

        for (Story story : items) {
            String section = story.getSection();
            // Stories with no section get no button, and later stories of an existing section are
            // skipped. As a result, each button is bound to the first story of its section.
            if (TextUtils.isEmpty(section) || sectionButtons.containsKey(section)) {
                continue;
            }

            MaterialButton button = new MaterialButton(context, null, R.attr.boltOutlineButton);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            layoutParams.setMargins(0, 0, 0, margin);

            // Only the first button gets a start margin. Every button gets an end margin, so
            // neighbours are spaced by one padding and the scroll target can subtract it.
            if (sectionButtons.isEmpty()) {
                layoutParams.setMarginStart(padding);
            }

            layoutParams.setMarginEnd(padding);

            button.setLayoutParams(layoutParams);

            // Ensure the buttons stretch the width of the text
            button.setMinimumWidth(0);
            button.setMinWidth(0);
            button.setMaxWidth(Integer.MAX_VALUE);

            button.setSingleLine(true);
            button.setAllCaps(false);
            button.setText(section);
            button.setSelected(story == item);

            button.setOnClickListener(v -> {
                // The section is remembered so that a later setItems with the same index keeps
                // this section selected. Selection is then updated by hand across all sibling
                // buttons.
                selectedSection = section;

                setCurrentPosition(story);
                App.getAnalytics()
                        .trackScrubberSectionSelected(section, story.getFeedId());

                LinearLayout container = (LinearLayout) v.getParent();
                for (int i = 0; i < container.getChildCount(); i++) {
                    View childView = container.getChildAt(i);
                    childView.setSelected(v == childView);
                }
            });

            button.setCornerRadius(Display.dpToPixels((int) theme.getNavigator_sectionpicker_corner_radius()));

            BoltTheme.FontStyle fontStyle = theme.getNavigator_sectionpicker_fontstyle();
            fontStyle.transform(button);
            fontStyle.apply(button, 16);

            button.setTypeface(typeface);
            button.setTextColor(new ColorStateList(colorStates, textColorStates));
            button.setBackgroundTintList(new ColorStateList(colorStates, fillColorStates));
            button.setStrokeColor(new ColorStateList(colorStates, borderColorStates));

            sectionsView.addView(button);
            sectionButtons.put(section, button);
        }
    }

    @Override
    public void dismiss() {
        // Both dismiss and cancel notify the listener, so closing by a back press or a touch
        // outside also reports onClose.
        super.dismiss();

        onClose();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

        onClose();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // The sheet opens fully expanded and may span the full width rather than the default
        // maximum width.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.getBehavior().setMaxWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scrubber, container, false);

        sectionScrollView = view.findViewById(R.id.section_scroll_view);
        sectionsView = view.findViewById(R.id.sections_view);

        // The section strip is built before the recycler exists. Its scroll-follow behaviour only
        // starts once the listener is attached below.
        populateSectionScrollView();

        recyclerView = view.findViewById(R.id.page_recyclerview);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                recyclerView.getContext(),
                LinearLayoutManager.HORIZONTAL,
                false
        );

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(this.scrollListener);

        adapter = new ScrubberAdapter(recyclerView, this::onItemSelected);

        recyclerView.setAdapter(adapter);

        // Called here because any earlier setItems call ran while the adapter was still null.
        populateAdapter();

        view.setBackgroundColor(App.getTheme().getNavigator_background_colour());

        return view;
    }

    /**
     * This is a no-op until the view has been created.
     */
    public void setCurrentPosition(Story current) {
        if (adapter != null) {
            adapter.selectStory(current);
        }
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setItems(List<Story> items, int index) {
        this.items = items;

        // defaultPosition starts at 0, so a first call with index 0 takes the else branch. That
        // branch saves state only if the view already exists.
        if (this.defaultPosition != index) {
            // Default position changed, reset selection and saved scroll state
            this.defaultPosition = index;
            this.selectedSection = null;
            this.recyclerViewState = null;
        } else if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            this.recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        populateAdapter();
        populateSectionScrollView();
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        // This overload notifies the listener before the transaction is shown. The other two
        // overloads notify after showing.
        onShow();

        return super.show(transaction, tag);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);

        onShow();
    }

    @Override
    public void showNow(@NonNull FragmentManager manager, @Nullable String tag) {
        super.showNow(manager, tag);

        onShow();
    }
}
