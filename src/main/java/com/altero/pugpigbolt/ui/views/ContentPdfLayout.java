/*
 * Shows a PDF page, or a two-page spread, in a zoomable image and turns taps on its hotspots into
 * link navigation. setContentUrl or setSpreadContentUrls downloads each page. renderBitmap draws
 * it into one shared baseline-sized bitmap guarded by pdfBitmapLock. postReady counts arrivals
 * down on the UI thread before handing that bitmap to imageView and telling the delegate. After
 * each zoom or pan ends, renderOverlay redraws the view at the current scale on a worker thread
 * into overlayView, and renderGeneration discards results that a later gesture has outdated.
 * onDestroy sets isZombie so late callbacks stop picking up bitmaps and renderers.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.util.AnimatorListener;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taps only find hotspots once setStory or setSpreadStories has supplied the stories whose
 * pdfHotspots are searched.
 */
public class ContentPdfLayout extends ConstraintLayout implements ContentView
{
	/**
	 * Renderers for the left and right pages, with a single page held in lPdfPageRenderer.
	 * renderBitmap creates them and renderOverlay reuses them on every hi-res pass.
	 */
	private PdfPageRenderer lPdfPageRenderer;
	private PdfPageRenderer rPdfPageRenderer;
	/**
	 * Stories for each page of a spread; openStoryAtPoint uses them instead of story when either
	 * is set.
	 */
	private Story lStory;
	private Story rStory;
	
	private ZoomableImageView imageView;
	private AppCompatImageView overlayView;
	private View highlightView;
	
	private final Object pdfBitmapLock = new Object();
	/**
	 * Bitmap the pages are drawn into before display, shared by both halves of a spread. It is set
	 * to null once handed to imageView, so onDestroy does not recycle the displayed bitmap.
	 */
	private Bitmap pdfBitmap;
	/**
	 * Pixel width of one page in pdfBitmap. renderOverlay multiplies it by the zoom scale, so it
	 * must match what renderBitmap drew, including after the OOM fallback quarters it.
	 */
	private int pdfBaselineWidth;
	/**
	 * Pages still to arrive; each download callback posts one decrement, and the bitmap is shown
	 * when it reaches zero.
	 */
	private int expectedPages;
	
	private ContentViewDelegate delegate;
	/**
	 * Latest app bar offset; the scroll handler only toggles from its two ends, 0 and minus the
	 * app bar height.
	 */
	private int appBarVerticalOffset;
	private long debounceScrollUntil = 0;
	/**
	 * Set under pdfBitmapLock in onDestroy; volatile so download and renderer threads see it
	 * without taking the lock.
	 */
	private volatile boolean isZombie = false;
	/**
	 * Cleared while a hotspot highlight fades in, so taps and scrolls are swallowed until the link
	 * opens.
	 */
	private boolean touchEnabled = true;
	
	private Story story;

	public ContentPdfLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/***** ContentView *****/
	
	@Override
	public void setContentUrl(String url, boolean isResourceIntensive) {
		expectedPages = 1;
		App.getDownloader().download(url, ((response, error) -> {
			if (!isZombie) {
				// postReady runs even when the download failed, so the count still reaches zero;
				// imageView then gets whatever pdfBitmap holds, possibly null.
				if (response != null)
					renderBitmap(response, Story.SpreadAffinity.none);

				postReady();
			}
		}));
	}
	
	@Override
	public void setSpreadContentUrls(String lUrl, String rUrl) {
		// Counts only non-null URLs, so a spread with one side missing is ready after one page.
		// With both null, nothing is downloaded and postReady never runs.
		expectedPages = 0;
		if (lUrl != null) {
			expectedPages++;
			App.getDownloader().download(lUrl, ((response, error) -> {
				if (!isZombie) {
					if (response != null)
						renderBitmap(response, Story.SpreadAffinity.left);
	
					postReady();
				}
			}));
		}
		if (rUrl != null) {
			expectedPages++;
			App.getDownloader().download(rUrl, ((response, error) -> {
				if (!isZombie) {
					if (response != null)
						renderBitmap(response, Story.SpreadAffinity.right);

					postReady();
				}
			}));
		}
	}
	
	@Override
	public void setPaywallType(BoltConfig.Paywall.PaywallType paywallType) {
	}
	
	@Override
	public void onAuthChanged() { }
	
	@Override
	public void onAppBarOffsetChanged(int verticalOffset) {
		appBarVerticalOffset = verticalOffset;
	}
	
	@Override
	public void setDelegate(ContentViewDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void setStory(Story story) { this.story = story; }

	@Override
	public void setSpreadStories(Story left, Story right) {
		lStory = left;
		rStory = right;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Events are forwarded only while touchEnabled, but returning true consumes them either
		// way, so nothing beneath this layout receives them.
		if (touchEnabled)
			super.dispatchTouchEvent(event);

		return true;
	}

	@Override
	public void onResume() { }
	
	@Override
	public void onPause() { }
	
	@Override
	public void onVisibilityChanged(boolean visible) { }
	
	@Override
	public void onDestroy() {
		// isZombie is set inside the lock that postReady and renderBitmap also take, so after this
		// block neither can pick up or store pdfBitmap again.
		synchronized (pdfBitmapLock) {
			isZombie = true;
			imageView.setImageBitmap(null);
			if (pdfBitmap != null) {
				pdfBitmap.recycle();
				pdfBitmap = null;
			}
		}

		if (lPdfPageRenderer != null) {
			lPdfPageRenderer.onDestroy();
			lPdfPageRenderer = null;
		}

		if (rPdfPageRenderer != null) {
			rPdfPageRenderer.onDestroy();
			rPdfPageRenderer = null;
		}

		// Listeners are cleared so gestures after destruction no longer reach renderOverlay or the
		// delegate.
		overlayView.setImageBitmap(null);
		imageView.setOnZoomChanged(null);
		imageView.setOnTapped(null);
		imageView.setOnScrollChanged(null);
		imageView.setOnChangeStart(null);
		imageView.setOnChangeEnd(null);

		delegate = null;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		imageView = findViewById(R.id.imageview);
		overlayView = findViewById(R.id.overlayview);
		highlightView = findViewById(R.id.highlightview);
		highlightView.setBackgroundColor(App.getTheme().getContent_pdf_selection_colour());

		imageView.maxScale = 6;
		// Any zoom change hides the now-mismatched overlay and bumps the generation so an
		// in-flight render is dropped; zooming back out restores the app bar.
		imageView.setOnZoomChanged(isZoomed -> {
			overlayView.setVisibility(INVISIBLE);
			resetRenderOverlay();

			if (!isZoomed)
				showAppbar(true);
		});
		imageView.setOnTapped(point -> openStoryAtPoint(point));
		imageView.setOnScrollChanged((dx, dy) -> {
			overlayView.setVisibility(INVISIBLE);

			// Debounce app bar toggling
			long time = System.currentTimeMillis();
			if (time < debounceScrollUntil)
				return;

			final ViewConfiguration vc = ViewConfiguration.get(getContext());
			int scrollY = dy;

			ContentActivity activity = delegate.contentActivity();
			// A scroll beyond the touch slop shows the app bar only when it sits at minus its
			// height, and an opposite scroll hides it only at offset 0. Either toggle blocks
			// further toggles for one second.
			if (scrollY > vc.getScaledTouchSlop() && appBarVerticalOffset == -activity.getAppbar().getHeight()) {
				showAppbar(true);
				debounceScrollUntil = System.currentTimeMillis() + 1000;
			} else if (scrollY < -vc.getScaledTouchSlop() && appBarVerticalOffset == 0) {
				showAppbar(false);
				debounceScrollUntil = System.currentTimeMillis() + 1000;
			}
		});
		// A gesture start invalidates any pending overlay, and its end requests a new one at the
		// final scale and translation.
		imageView.setOnChangeStart(() -> resetRenderOverlay());
		imageView.setOnChangeEnd(() -> renderOverlay());
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		imageView.invalidate();
		overlayView.invalidate();
	}


	/**
	 * Counts down the expected pages; once all have arrived, shows the bitmap and calls onContentReady()
	 */
	private void postReady() {
		// post runs the decrement, the handover to imageView and onContentReady on the UI thread,
		// one arrival at a time.
		post(() -> {
			synchronized (pdfBitmapLock) {
				if (!isZombie) {
					// In a spread only the second arrival reaches zero; by then both pages have
					// been drawn into the one pdfBitmap.
					if (--expectedPages == 0) {
						imageView.setImageBitmap(pdfBitmap);
						pdfBitmap = null;

						// wait a bit, then render overlay
						postDelayed(()-> renderOverlay(), 500);
						delegate.onContentReady();
					}
				}
			}
		});
	}
	
	private Bitmap constructPdfBitmap(float pdfAspectRatio, boolean wideSpread) {
		// Height comes from one page's width-to-height ratio, and a spread doubles only the width.
		// Example: baseline 540 with ratio 0.75 gives 720 high, and 1080 wide for a spread.
		int bmHeight = (int)(pdfBaselineWidth / pdfAspectRatio);
		int bmWidth = pdfBaselineWidth * (wideSpread ? 2 : 1);
		Bitmap bitmap;

		try {
			bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError ex) {
			try {
				// Quartering both sides needs a sixteenth of the memory: 1080x720 becomes 270x180.
				// The baseline shrinks with it, so pages are drawn at the bitmap's scale.
				pdfBaselineWidth = pdfBaselineWidth / 4;
				bmWidth = pdfBaselineWidth * (wideSpread ? 2 : 1);
				bmHeight = bmHeight / 4;
				bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError ex1) {
				App.getLog().i("PDF can't render (OOM)");
				// renderBitmap then stores null and skips drawing, and the next page to arrive
				// tries to allocate again.
				bitmap = null;
			}
		}

		if (bitmap != null)
			bitmap.eraseColor(Color.WHITE);    // erase to white

		return bitmap;
	}
	
	private void renderBitmap(Response response, Story.SpreadAffinity spreadAffinity) {
		// none marks a single page; left and right are the halves of a spread.
		boolean isSpread = spreadAffinity != Story.SpreadAffinity.none;

		PdfPageRenderer renderer;
		// Every affinity except right, including none, goes to the left slot, which renderOverlay
		// and the right page's scale read first.
		if (spreadAffinity != Story.SpreadAffinity.right || spreadAffinity == Story.SpreadAffinity.none) {
			renderer = new PdfPageRenderer(response);
			lPdfPageRenderer = renderer;
		} else {
			renderer = new PdfPageRenderer(response);
			rPdfPageRenderer = renderer;
		}

		Bitmap bitmap;

		// The shared bitmap is read under the lock, so the second page of a spread draws into the
		// one the first created.
		synchronized (pdfBitmapLock) {
			if (isZombie)
				return;

			bitmap = pdfBitmap;
		}

		if (bitmap == null) {
			// A spread page gets half the screen width so the pair fills it, and a single page
			// gets three quarters. Example: a 1080-pixel screen gives 540 per spread page or 810
			// alone.
			pdfBaselineWidth = (int)(App.getDevice().getScreenWidth() * (isSpread ? 0.5f : 0.75f));

			// The bitmap is sized from the first arriving page's ratio; the other page of a spread
			// is drawn into that same height.
			float aspectRatio = (float)renderer.pageWidth / (float)renderer.pageHeight;
			bitmap = constructPdfBitmap(aspectRatio, isSpread);
		}

		synchronized (pdfBitmapLock) {
			if (isZombie)
				return;

			pdfBitmap = bitmap;
		}

		if (bitmap != null) {

			try {
				if (spreadAffinity == Story.SpreadAffinity.left) {
					// Scale maps PDF units to bitmap pixels: a 600-wide page at baseline 540 gives
					// 0.9.
					float scale = (float)pdfBaselineWidth / (float) lPdfPageRenderer.pageWidth;

					Matrix tx = new Matrix();
					tx.postScale(scale, scale);

					lPdfPageRenderer.renderInto(bitmap, tx);
				} else if (spreadAffinity == Story.SpreadAffinity.right) {
					// Uses the left page's width when that renderer exists, else its own.
					// Translating by that width before scaling puts the right page at x =
					// baseline; with 600 and 0.9, 600 × 0.9 = 540.
					float scale = (float) pdfBaselineWidth / (float) (lPdfPageRenderer == null ? rPdfPageRenderer : lPdfPageRenderer).pageWidth;

					Matrix tx = new Matrix();
					tx.postTranslate((float) (lPdfPageRenderer == null ? rPdfPageRenderer : lPdfPageRenderer).pageWidth, 0);
					tx.postScale(scale, scale);

					rPdfPageRenderer.renderInto(bitmap, tx);
				} else if (spreadAffinity == Story.SpreadAffinity.none) {
					renderer.renderInto(bitmap, (Rect) null);
				}
			} catch (Throwable e) {
				// Errors are not logged once the layout has been destroyed.
				if (!isZombie)
					App.getLog().w("PDF can't render: %s", e.getLocalizedMessage());
			}
		}
	}

	private void openUrl(String href) {
		// In-app navigation is tried first; only when contentActivity declines the URL is it
		// launched through WebViewHelperClient, tagged with this layout's story.
		if (!isZombie)
			if (!delegate.contentActivity().navigateToUrl(href))
				WebViewHelperClient.launchUrl(delegate.contentActivity(), null, href, new App.DeepLinkSource("ArticleView", story));
	}
	
    /**
     * Incremented by every overlay request and every reset, always under pendingRenderLock. A
     * rendered overlay is shown only if its generation still equals this value.
     */
    private int renderGeneration=0;
	/**
	 * Snapshot of one overlay request: target size in pixels, zoom scale and pan translation,
	 * stamped with the generation current when it was made.
	 */
	static class RenderContext {
		private RenderContext() {}

		int generation;
		int targetWidth;
		int targetHeight;
		float scale;
		PointF translate;

		/**
		 * Lets the worker render from a stable copy while renderOverlay keeps updating
		 * pendingRender; translate is the same PointF object, not a copy.
		 */
		RenderContext duplicate() {
			RenderContext result = new RenderContext();
			result.generation = this.generation;
			result.targetWidth = this.targetWidth;
			result.targetHeight = this.targetHeight;
			result.scale = this.scale;
			result.translate = this.translate;
			return result;
		}
	}
	private final Boolean pendingRenderLock = false;
	/**
	 * Non-null while a worker thread is rendering; renderOverlay updates it in place instead of
	 * starting a second thread, and the worker clears it when done or on failure.
	 */
	private RenderContext pendingRender = null;

	private void renderOverlay() {
		if (!isZombie) {
			if (lPdfPageRenderer != null || rPdfPageRenderer != null) {
				boolean startNewThread;

				synchronized (pendingRenderLock) {
					++renderGeneration;

					// Only start a renderer thread if none is already working on a request
					startNewThread = pendingRender == null;
					if (pendingRender == null)
						pendingRender = new RenderContext();

					// The request is refreshed every time, so a running worker picks up the newest
					// view state on its next pass.
					pendingRender.generation = renderGeneration;
					pendingRender.targetWidth = overlayView.getWidth();
					pendingRender.targetHeight = overlayView.getHeight();
					pendingRender.scale = imageView.currentScale();
					pendingRender.translate = imageView.currentTranslation();
				}

				if (startNewThread) {
					(new Thread("PDF renderer") {
						@Override
						public void run() {
							Bitmap bm = null;
							RenderContext request = null;

							try {
								long t0 = System.currentTimeMillis();

								do {

									// Get pending request
									// If didn't generate a bitmap, or a bitmap of the wrong size, make a new one
									// Clear the bitmap - transparent
									// Create canvas
									// Set the paint to white, to fill behind the PDF pages
									// Render PDF pages

									// If a new generation exists, repeat

									synchronized (pendingRenderLock) {
										// The snapshot is taken under the lock, then rendering
										// runs without it so the UI thread can post new requests
										// meanwhile.
										request = pendingRender.duplicate();
									}

									// The bitmap is reused across passes unless the overlay size
									// changed.
									if (bm == null || bm.getWidth() != request.targetWidth || bm.getHeight() != request.targetHeight)
										bm = Bitmap.createBitmap(request.targetWidth, request.targetHeight, Bitmap.Config.ARGB_8888);

									// Cleared to transparent so only the page areas, filled white
									// below, are opaque.
									bm.eraseColor(Color.TRANSPARENT);

									Canvas bmCanvas = new Canvas(bm);
									Paint paint = new Paint();
									paint.setColor(Color.WHITE);

									// Work out scale factor from 'displayed width' to 'scaled bitmap width'
									PdfPageRenderer leftRenderer = (lPdfPageRenderer != null ? lPdfPageRenderer : rPdfPageRenderer);
									// Converts PDF units to overlay pixels at the current zoom,
									// always from the left page's width when present. Example:
									// baseline 540, zoom 3 and page width 600 give 2.7.
									float scaleFactor = (float)pdfBaselineWidth * request.scale / (float) leftRenderer.pageWidth;

									if (lPdfPageRenderer != null) {
										Matrix tx = new Matrix();
										tx.postScale(scaleFactor, scaleFactor);
										// Scale first, then pan, so the translation is in overlay
										// pixels.
										tx.postTranslate(request.translate.x, request.translate.y);

										RectF pageBounds = new RectF(0, 0, lPdfPageRenderer.pageWidth, lPdfPageRenderer.pageHeight);
										tx.mapRect(pageBounds);
										bmCanvas.drawRect(pageBounds, paint);

										lPdfPageRenderer.renderInto(bm, tx);
									}

									if (rPdfPageRenderer != null) {
										Matrix tx = new Matrix();
										// As in renderBitmap, shifting by the left page's width
										// before scaling places the right page beside the left.
										tx.postTranslate((float) (lPdfPageRenderer != null ? lPdfPageRenderer : rPdfPageRenderer).pageWidth, 0);
										tx.postScale(scaleFactor, scaleFactor);
										tx.postTranslate(request.translate.x, request.translate.y);

										RectF pageBounds = new RectF(0, 0, rPdfPageRenderer.pageWidth, rPdfPageRenderer.pageHeight);
										tx.mapRect(pageBounds);
										bmCanvas.drawRect(pageBounds, paint);

										rPdfPageRenderer.renderInto(bm, tx);
									}

									boolean again;
									synchronized (pendingRenderLock) {
										// If renderGeneration moved during this pass, the loop
										// renders again from the current pendingRender. Otherwise
										// pendingRender is released, so the next request starts a
										// fresh thread.
										again = request.generation != renderGeneration;
										if (!again)
											pendingRender = null;
									}

									if (!again) {
										long dt = System.currentTimeMillis() - t0;
										App.getLog().d("PDF hi-res overlay rendered at %d x %d (x%f) in %dms", request.targetWidth, request.targetHeight, request.scale, dt);
										break;
									}

								} while (true);
							} catch (Throwable e) {
								// The request is given up, so the next renderOverlay starts a worker.
								App.getLog().w("PDF hi-res overlay failed: %s", e);
								synchronized (pendingRenderLock) {
									pendingRender = null;
								}
							}

							// Send bitmap to view
							if (bm != null) {
								// The result is checked against renderGeneration again on the UI
								// thread, since a gesture may have started between the loop ending
								// and this post running.
								final RenderContext finalRequest = request;
								final Bitmap finalBm = bm;

								post(() -> {
									synchronized (pendingRenderLock) {
										if (finalRequest.generation != renderGeneration)
											return;
									}

									overlayView.setImageBitmap(finalBm);
									overlayView.setVisibility(VISIBLE);
								});
							}
						}
					}).start();
				}
			}
		}
	}

	private void resetRenderOverlay() {
		synchronized (pendingRenderLock) {
			++renderGeneration;
		}
	}

	private void showAppbar(boolean show) {
		if (delegate != null)
			delegate.showAppbar(show);
	}
	
	/**
	 * Looks up the story's hotspots under the tap. On a match with a resolvable URL, it fades a
	 * highlight over the hotspot while touches are blocked, then opens the link.
	 */
	private void openStoryAtPoint(PointF point) {
		Story s;
		float scaleX, offsetX;
		// Coordinates are treated as fractions of the whole image. On a spread, x below 0.5 is the
		// left page and x is stretched to that page's range: x = 0.7 picks the right page and
		// becomes (0.7 - 0.5) × 2 = 0.4. The caller's PointF is changed in place.
		if (lStory == null && rStory == null) {
			scaleX = 1;
			offsetX = 0;
			s = story;
		} else if (point.x < 0.5) {
			scaleX = 2;
			offsetX = 0f;
			s = lStory;
			point.x *= 2;
		} else {
			scaleX = 2;
			offsetX = 0.5f;
			s = rStory;
			point.x = (point.x - 0.5f) * 2;
		}

		if (s != null) {
			// Each entry is a link with a url and a hotspots array of x, y, w and h in page
			// fractions. Missing numbers read as NaN, and such a rect contains no point.
			JSONArray array = s.pdfHotspots();
			for (int i = 0; i < array.length(); ++i) {
				try {
					JSONObject link = array.getJSONObject(i);
					JSONArray hotspots = link.optJSONArray("hotspots");
					if (hotspots != null) {
						for (int j = 0; j < hotspots.length(); ++j) {
							JSONObject hotspot = hotspots.getJSONObject(j);
							float left = (float) hotspot.optDouble("x"),
									top = (float) hotspot.optDouble("y"),
									width = (float) hotspot.optDouble("w"),
									height = (float) hotspot.optDouble("h");
							RectF hotspotRect = new RectF(left, top, left + width, top + height);
							if (hotspotRect.contains(point.x, point.y)) {
								String targetUrl = link.optString("url");
								if (!TextUtils.isEmpty(targetUrl)) {
									final String resolvedUrl = s.resolveRelativeUrl(targetUrl);
									if (!TextUtils.isEmpty(resolvedUrl)) {
										touchEnabled = false;
										highlightView.setAlpha(0);
										highlightView.setVisibility(VISIBLE);

										// The hotspot is mapped back to whole-image fractions
										// before converting to pixels: on a right page, x 0.2 and
										// width 0.4 span 0.6 to 0.8.
										Point tl = imageView.normalizedToPixels((left / scaleX) + offsetX, top),
											  br = imageView.normalizedToPixels((left / scaleX) + offsetX + (width / scaleX), top + height);
										ConstraintLayout.LayoutParams lp = new LayoutParams(br.x - tl.x, br.y - tl.y);
										lp.leftMargin = tl.x;
										lp.topMargin = tl.y;
										// Anchored to the parent's top-start corner so the margins
										// alone place the highlight over the hotspot.
										lp.topToTop = LayoutParams.PARENT_ID;
										lp.startToStart = LayoutParams.PARENT_ID;
										highlightView.setLayoutParams(lp);

										requestLayout();

										highlightView.animate()
													 .setDuration(200)
													 .alpha(1)
													 .setListener(new AnimatorListener() {
														@Override
														public void onAnimationFinish() {
															openUrl(resolvedUrl);

															// Restore the interaction state and hide the highlight
															touchEnabled = true;
															highlightView.setVisibility(GONE);
														}
													 })
													 .start();
										break;
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					App.getLog().w("Malformed PDF hotspot array");
				}
			}
		}
	}
}
