/*
 * Gives ViewPager2 one ContentFragment per page, either for a single URL or for a feed's list of
 * stories. buildSpreadPages groups the stories into (left, right) page pairs. Spreads are always
 * built, but the pages reuse them only when some story has a spread affinity and the caller allows
 * spreads; otherwise each story gets its own page. Item ids hash the paired stories' URLs, so
 * fragments survive setItems, which rebuilds the pages and notifies ranges around the story at the
 * old index. The index helpers map between story positions, page positions and PDF URLs by
 * comparing absolute URLs.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class ArticleContentPagerAdapter extends FragmentStateAdapter {

	private final String sourceScreen;
	private final String url;
	private final String feedId;

	private final FragmentManager fragmentManager;

	private List<Story> articles;
	private List<Pair<Story, Story>> pages;
	private List<Pair<Story, Story>> spreads;

	/**
	 * Set only by buildSpreadPages when any story has an affinity other than none; it is never
	 * reset, so it stays true after a later setItems without affinities.
	 */
	public boolean hasSpreads = false;
	public final boolean allowSpreads;

	public ArticleContentPagerAdapter(ContentActivity contentActivity, String sourceScreen, String url) {
		super(contentActivity);

		this.sourceScreen = sourceScreen;
		this.feedId = null;
		this.articles = null;
		this.url = url;
		this.allowSpreads = false;

		this.spreads = new ArrayList<>();
		// In URL mode pages and spreads share one empty list, so getItemCount reports one page and
		// createFragment passes only the URL.
		this.pages = this.spreads;

		this.fragmentManager = contentActivity.getSupportFragmentManager();
	}

	public ArticleContentPagerAdapter(ContentActivity contentActivity, String sourceScreen, String feedId, List<Story> articles, boolean allowSpreads) {
		super(contentActivity);

		this.sourceScreen = sourceScreen;
		this.feedId = feedId;
		this.articles = articles;
		this.url = null;
		this.allowSpreads = allowSpreads;

		// All spreads
		this.spreads = buildSpreadPages(true);

		// If the stories have spread affinities and spreads are allowed, page by spreads
		if (this.hasSpreads && this.allowSpreads) {
			// Reusing spreads is valid here only because building them above is what set
			// hasSpreads.
			this.pages = this.spreads;
		}
		else {
			// Otherwise one story per page
			this.pages = buildSpreadPages(false);
		}

		this.fragmentManager = contentActivity.getSupportFragmentManager();
	}

	@Override
	public long getItemId(int position) {
		// The id is the hash of both stories' absolute and PDF URLs joined together, so a pair
		// keeps its id when setItems moves it; a (A, null) page hashes A's absolute URL plus A's
		// PDF URL. Out-of-range positions fall back to the default id.
		if (this.pages.size() > 0 && position < this.pages.size()) {
			Pair<Story, Story> pair = this.pages.get(position);
			String absUrl = (null != pair.first ? pair.first.getAbsoluteUrl() + pair.first.getPdfUrl() : "");
			absUrl +=(null != pair.second ? pair.second.getAbsoluteUrl() + pair.second.getPdfUrl() : "");

			return absUrl.hashCode();
		}
		return super.getItemId(position);
	}

	@Override
	public boolean containsItem(long itemId) {
		// Must agree with getItemId so ViewPager2 can tell which saved fragments still belong to a
		// page; it scans every page.
		return IntStream.range(0, getItemCount()).anyMatch(position -> getItemId(position) == itemId);
	}

	@NonNull
	@Override
	public Fragment createFragment(int position) {
		ContentFragment frag = new ContentFragment();
		Bundle args = new Bundle();

		args.putString("SOURCE_SCREEN", this.sourceScreen);

		if (null != this.url) {
			args.putString("URL", this.url);
		}
		else {
			args.putString("FEED_ID", this.feedId);

			if (this.pages.size() > 0 && position < this.pages.size()) {
				Pair<Story, Story> pair = this.pages.get(position);
				// A page's fragment gets its left story when present, else its right one; the
				// other story of the pair is not put in the bundle.
				Story story = (null != pair.first ? pair.first : pair.second);

				args.putString("STORY_JSON", story.toString());
			}
		}

		frag.setArguments(args);
		return frag;
	}

	@Override
	public int getItemCount() {
		// An empty page list still reports one page, which createFragment fills with only the
		// source screen and the URL or feed id.
		return this.pages.size() > 0 ? this.pages.size() : 1;
	}

	public void setItems(List<Story> articles, int index) {
		// Captured before the pages are replaced, so it names the story shown at the old index.
		Story bestStory = getBestStoryForIndex(index);
		int oldCount = getItemCount();

		this.articles = articles;

		this.spreads = buildSpreadPages(true);

		// If the stories have spread affinities and spreads are allowed, page by spreads
		if (this.hasSpreads && this.allowSpreads) {
			this.pages = this.spreads;
		}
		else {
			// Otherwise one story per page
			this.pages = buildSpreadPages(false);
		}

		if (null != bestStory) {
			int newIndex = getSpreadIndexOf(bestStory);
			// A moved story's page moves to its new index and the pages around it are replaced;
			// otherwise every page is refreshed.
			if (newIndex != -1 && index != newIndex) {
				// Example: old count 5, index 2, new index 4, new count 7. Removing 3..4 and then
				// 0..1 leaves the kept page alone at 0. Inserting four at 0 moves it to 4, and
				// inserting two at 5 restores the count of 7. Its fragment survives because its
				// item id is unchanged.
				notifyItemRangeRemoved(index + 1, oldCount - index - 1);
				notifyItemRangeRemoved(0, index);
				notifyItemRangeInserted(0, newIndex);
				notifyItemRangeInserted(newIndex + 1, getItemCount() - newIndex - 1);
				return;
			}
		}

		// Reached when no page was at index, the story is on no new page, or it stayed at the same
		// index.
		notifyDataSetChanged();
	}

	/**
	 * Walks the articles once. Only stories with a PDF URL keep their affinity, and with
	 * allLeftRight false every story becomes its own (story, null) page. hasSpreads is set from
	 * the raw affinity whatever allLeftRight is.
	 */
	private ArrayList<Pair<Story, Story>> buildSpreadPages(boolean allLeftRight) {
		// A story waiting for a right-hand partner; it is flushed as a single (story, null) page
		// if none comes.
		Story proposedPair = null;
		Story pdfStory;

		int i = 0;

		ArrayList<Pair<Story, Story>> list = new ArrayList<>();

		for (Story story : this.articles) {
			Story.SpreadAffinity affinity = story.getSpreadAffinity();
			if (affinity != Story.SpreadAffinity.none) {
				hasSpreads = true;
			}
			pdfStory = allLeftRight && !TextUtils.isEmpty(story.getPdfUrl()) ? story : null;

			if (null == pdfStory) {
				affinity = Story.SpreadAffinity.none;
			}
			// Example with PDFs and affinities left, right, auto, auto, none: left waits, right
			// closes (L, R), the first auto waits, the second auto closes (A1, A2), and none gives
			// (N, null).
			if (affinity != Story.SpreadAffinity.none) {
				if (affinity == Story.SpreadAffinity.auto) {
					// i counts every story, so only an auto story at the very start becomes a
					// right-only (null, story) page.
					if (i == 0) {
						list.add(Pair.create(null, story)); // Process first as is
					}
					else if (null != proposedPair) {
						list.add(Pair.create(proposedPair, story));
						proposedPair = null;
					}
					else {
						proposedPair = story;
					}
				}
				else if (affinity == Story.SpreadAffinity.right) {
					// A right story closes the pending story into a pair, or stands alone as
					// (null, story) when nothing is pending.
					list.add(Pair.create(proposedPair, story));
					proposedPair = null;
				}
				else if (affinity == Story.SpreadAffinity.left) {
					if (null != proposedPair) {
						// A new left story pushes out any earlier pending story as a single page.
						list.add(Pair.create(proposedPair, null));
					}

					proposedPair = story;
				}
			}
			else {
				// A story without an affinity flushes any pending story first, which keeps the
				// article order.
				if (null != proposedPair) {
					list.add(Pair.create(proposedPair, null));
				}

				list.add(Pair.create(story, null));
				proposedPair = null;
			}

			i++;
		}

		// A left or auto story still waiting at the end becomes a single page.
		if (null != proposedPair) {
			list.add(Pair.create(proposedPair, null));
		}

		return list;
	}

	/**
	 * Linear search by absolute URL; it returns 0 both for null and for a miss, so 0 alone does
	 * not show a match.
	 */
	public int getStoryIndex(Story story) {
		if (null != story) {
			for (int i = 0; i < this.articles.size(); i++) {
				if (story.getAbsoluteUrl().equals(this.articles.get(i).getAbsoluteUrl())) {
					return i;
				}
			}
		}

		return 0;

	}

	public int getSpreadIndexOf(Story story) {
		// -1 means the story is on no page, which setItems relies on to skip the moved-page
		// notifications.
		return getSpreadIndexOf(story, -1);
	}

	public int getSpreadIndexOf(Story story, int def) {
		for (int i = 0; i < this.pages.size(); i++) {
			Pair<Story, Story> pair = this.pages.get(i);
			// The first page holding the story's absolute URL in either half wins.
			if (null != pair.first && pair.first.getAbsoluteUrl().equals(story.getAbsoluteUrl())) {
				return i;
			}
			if (null != pair.second && pair.second.getAbsoluteUrl().equals(story.getAbsoluteUrl())) {
				return i;
			}
		}

		return def;
	}

	/**
	 * Returns the lowest article position matching either story of the page, or 0 when the index
	 * is out of range.
	 */
	public int spreadIndexToStoryIndex(int spreadIndex) {
		if (spreadIndex >= 0 && spreadIndex < this.pages.size()) {
			Pair<Story, Story> pair = this.pages.get(spreadIndex);

			for (int i=0 ; i<this.articles.size() ; i++) {
				Story story = this.articles.get(i);
				if (null != pair.first && pair.first.getAbsoluteUrl().equals(story.getAbsoluteUrl())) {
					return i;
				}
				if (null != pair.second && pair.second.getAbsoluteUrl().equals(story.getAbsoluteUrl())) {
					return i;
				}
			}
		}

		return 0;
	}

	public @Nullable ContentFragment getFragment(int position) {
		// Uses the "f" plus item id tag that FragmentStateAdapter gives its fragments; the result
		// is null when that page's fragment does not exist yet.
		return (ContentFragment) this.fragmentManager.findFragmentByTag("f" + getItemId(position));
	}

	public @Nullable Pair<Story, Story> getSpreadPagesContainingPdfUrl(String pdfUrl) {
		if (TextUtils.isEmpty(pdfUrl)) {
			return null;
		}

		// Searches the current pages, so in one-story-per-page mode the result is that story's
		// single page.
		return this.pages.stream().filter(pair -> (null != pair.first && pair.first.getPdfUrl().equals(pdfUrl)) || (null != pair.second && pair.second.getPdfUrl().equals(pdfUrl))).findFirst().orElse(null);
	}

	public @Nullable Pair<Story, Story> getFullSpreadPagesFromStory(Story topStory) {
		String pdfUrl = topStory.getPdfUrl();
		if (TextUtils.isEmpty(pdfUrl)) {
			return null;
		}

		// Searches spreads even when paging is one story per page, so it returns the full pair
		// that holds the story's PDF.
		return this.spreads.stream().filter(pair -> (null != pair.first && pair.first.getPdfUrl().equals(pdfUrl)) || (null != pair.second && pair.second.getPdfUrl().equals(pdfUrl))).findFirst().orElse(null);
	}

	public Story getBestStoryForIndex(int i) {
		if (i >= 0 && i < this.pages.size()) {
			Pair<Story, Story> pair = this.pages.get(i);
			// The left story when present, else the right one, which is the same story
			// createFragment passes.
			return (null != pair.first ? pair.first : pair.second);
		}
		return null;
	}

}
