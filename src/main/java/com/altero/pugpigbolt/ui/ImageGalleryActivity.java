/*
 * Parses the image argument into parallel url and caption lists, then pages through them in a
 * ViewPager2 whose adapter loads each bitmap on the app's background executor. start passes the
 * argument and the story as strings in the intent. onCreate rebuilds the story and calls
 * readImages, and only then attaches the adapter and the caption callback, which read the same two
 * lists by position. The injected tap script sends the JSON form back through the page's bridge
 * object.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Full-screen images, swiped through one at a time with their captions. It opens from a tap on an
 * image in a page (see enableImageViewingForWebView) or from a page's openImageGallery call, with
 * either one image (an id or URL, resolved against the story) or JSON: {"images": [url or
 * {"url", "caption"}, ...], "index": n}, or just the images array.
 */
public class ImageGalleryActivity extends BaseActivity {

    /**
     * Intent extra keys for the raw image id or JSON and for the story's string form, which
     * onCreate rebuilds with new Story.
     */
    private static final String IMAGES = "IMAGES";
    private static final String STORY = "STORY";

    /**
     * Adds one capture-phase click listener per page, guarded by a window flag so that injecting
     * it again adds no second listener. Taps on images inside links, or on pages without the
     * bridge object, are left alone. Otherwise it sends every img's current source and alt text
     * with the tapped image's position; for example, tapping the third of five images gives index
     * 2.
     */
    private static final String TAP_SCRIPT = "(function() {"
            + "if (window.boltImageViewing) return; window.boltImageViewing = true;"
            + "document.addEventListener('click', function(e) {"
            + "  var img = e.target;"
            + "  if (!img || img.tagName !== 'IMG' || img.closest('a') || !window.pugpigBridgeService) return;"
            + "  var all = Array.prototype.slice.call(document.getElementsByTagName('img'));"
            + "  var images = all.map(function(i) { return {url: i.currentSrc || i.src, caption: i.alt || ''}; });"
            + "  e.preventDefault();"
            + "  window.pugpigBridgeService.openImageGallery(JSON.stringify({images: images, index: all.indexOf(img)}));"
            + "}, true);"
            + "})();";

    /**
     * Parallel lists: urls.get(i) and captions.get(i) describe the same page, and readImages
     * always adds to both together.
     */
    private final List<String> urls = new ArrayList<>();
    private final List<String> captions = new ArrayList<>();

    public static void start(Activity activity, String imageIdOrJson, Story storyOrNull) {
        if (activity == null || TextUtils.isEmpty(imageIdOrJson)) {
            return;
        }
        Intent intent = new Intent(activity, ImageGalleryActivity.class);
        intent.putExtra(IMAGES, imageIdOrJson);
        if (storyOrNull != null) {
            intent.putExtra(STORY, storyOrNull.toString());
        }
        activity.startActivity(intent);
    }

    public static void enableImageViewingForWebView(WebView webView) {
        if (webView != null) {
            // A new page has a new window object, so the script must be evaluated again for it; on
            // the same page the window flag turns repeat calls into no-ops.
            webView.evaluateJavascript(TAP_SCRIPT, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        String storyJson = getIntent().getStringExtra(STORY);
        // readImages must run before the adapter is set, because the adapter and the caption
        // callback read the lists it fills.
        int index = readImages(getIntent().getStringExtra(IMAGES), storyJson != null ? new Story(storyJson) : null);

        TextView caption = findViewById(R.id.image_gallery_caption);
        Button close = findViewById(R.id.image_gallery_close);
        close.setText(StringUtils.getLocalisableString(R.string.image_gallery_close));
        close.setOnClickListener(v -> finish());

        ViewPager2 pager = findViewById(R.id.image_gallery_pager);
        pager.setAdapter(new ImageAdapter());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Captions share positions with urls, so every page has a caption, which may be
                // empty.
                caption.setText(captions.get(position));
            }
        });
        // With no images the pager stays empty and the caption is never set.
        if (!urls.isEmpty()) {
            // Clamps the requested index into range without animating: index 7 with three images
            // shows the last image (2), and a negative index shows the first.
            pager.setCurrentItem(Math.max(0, Math.min(index, urls.size() - 1)), false);
            caption.setText(captions.get(pager.getCurrentItem()));
        }
    }

    /** Fills urls and captions; returns the index of the image to show first. */
    private int readImages(String imageIdOrJson, Story story) {
        Object value;
        try {
            // nextValue reads only the first JSON value. Any result that is not an object or
            // array, such as plain text or a number, falls through to the single-image branch,
            // which uses the original argument string.
            value = new JSONTokener(imageIdOrJson).nextValue();
        } catch (JSONException e) {
            value = imageIdOrJson;
        }
        JSONArray images = null;
        int index = 0;
        if (value instanceof JSONObject) {
            images = ((JSONObject) value).optJSONArray("images");
            // optInt gives 0 when index is missing or not a number; a bare array always starts at
            // 0.
            index = ((JSONObject) value).optInt("index", 0);
        } else if (value instanceof JSONArray) {
            images = (JSONArray) value;
        } else {
            // A single id or URL is resolved against the story when there is one. Without a story,
            // or when resolving gives an empty result, it is used as it stands, with no caption.
            String url = story != null ? story.resolveRelativeUrl(imageIdOrJson) : null;
            urls.add(!TextUtils.isEmpty(url) ? url : imageIdOrJson);
            captions.add("");
        }
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                // Each entry is either an object, whose url is used or else its src, or a plain
                // string. For example, ["a.jpg", {"src": "b.jpg", "caption": "B"}] gives urls
                // a.jpg and b.jpg with captions "" and "B".
                String url = image != null ? image.optString("url", image.optString("src")) : images.optString(i);
                // Entries with an empty URL are skipped in both lists, so the two lists stay the
                // same length.
                if (!TextUtils.isEmpty(url)) {
                    urls.add(url);
                    captions.add(image != null ? image.optString("caption") : "");
                }
            }
        }
        // Returned unclamped; onCreate clamps it to the number of images.
        return index;
    }

    /**
     * Each page is a plain full-size ImageView, and each bind starts a new download; this class
     * keeps no cache.
     */
    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // An anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(imageView) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView imageView = (ImageView) holder.itemView;
            String url = urls.get(position);
            // Clears the recycled view's old image and tags the view with the URL now bound before
            // the download starts.
            imageView.setImageDrawable(null);
            imageView.setTag(url);
            App.INSTANCE.backgroundExecutor.execute(() -> {
                Bitmap bitmap = null;
                // Runs off the main thread. A failed stream logs a warning and leaves bitmap null,
                // so the page stays blank.
                try (InputStream input = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                } catch (IOException e) {
                    App.getLog().w("Gallery image %s failed: %s", url, e.getLocalizedMessage());
                }
                Bitmap loaded = bitmap;
                imageView.post(() -> {
                    // The view may have been rebound to another position while the image loaded;
                    // the tag check drops a bitmap whose URL no longer matches, so a slow download
                    // does not overwrite a newer image.
                    if (url.equals(imageView.getTag())) {
                        imageView.setImageBitmap(loaded);
                    }
                });
            });
        }

        @Override
        public int getItemCount() {
            return urls.size();
        }
    }
}
