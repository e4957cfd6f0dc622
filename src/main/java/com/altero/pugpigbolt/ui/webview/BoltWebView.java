/*
 * Extends WebView so that a page can mark rectangles whose touches an enclosing scrolling parent
 * must not take over. It also forwards over-scroll callbacks to one listener and loads URLs with
 * the reader headers. The page sends the rectangles as JSON through addStealTouchAreasFromJson,
 * after clearStealTouchAreas when replacing them. onTouchEvent checks each touch-down against
 * them.
 */
package com.altero.pugpigbolt.ui.webview;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebView for app pages. Pages can name areas (such as carousels) whose touches the WebView keeps
 * from an enclosing pager: a JSON array of {x, y, width, height} in CSS pixels of the document.
 */
public class BoltWebView extends WebView {

    public interface OnOverScrolledListener {
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    /**
     * Copy-on-write, so the loop in onTouchEvent walks a snapshot; a clear or add made while it
     * runs cannot cause ConcurrentModificationException. Rectangles are in CSS pixels of the whole
     * document.
     */
    private final List<RectF> stealTouchAreas = new CopyOnWriteArrayList<>();
    private OnOverScrolledListener onOverScrolledListener;

    public BoltWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads a page with the same identifying headers the downloader sends.
     */
    public void loadBoltUrl(String url) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Pugpig-Bolt-Reader", "true");
        String adminModeCode = App.getAdminModeCode();
        if (!TextUtils.isEmpty(adminModeCode)) {
            headers.put("x-pugpig-admin-code", adminModeCode);
        }
        loadUrl(url, headers);
    }

    public void setOnOverScrolledListener(OnOverScrolledListener listener) {
        this.onOverScrolledListener = listener;
    }

    public void clearStealTouchAreas() {
        stealTouchAreas.clear();
    }

    /**
     * Areas accumulate across calls. Non-object entries are skipped and missing fields count as 0,
     * so {x:10,y:20,width:100,height:50} becomes RectF(10,20,110,70). Invalid JSON adds nothing.
     */
    public void addStealTouchAreasFromJson(String json) {
        JSONArray areas = JSONUtils.parseArray(json);
        for (int i = 0; i < areas.length(); i++) {
            JSONObject area = areas.optJSONObject(i);
            if (area != null) {
                float x = (float) area.optDouble("x", 0);
                float y = (float) area.optDouble("y", 0);
                stealTouchAreas.add(new RectF(x, y, x + (float) area.optDouble("width", 0), y + (float) area.optDouble("height", 0)));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event is checked: a disallow request made then holds for the rest of that
        // gesture, and the parent clears it at the next down.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null && !stealTouchAreas.isEmpty()) {
            float density = getResources().getDisplayMetrics().density;
            // Adding the scroll offset gives a document position, and dividing by density turns
            // device pixels into CSS pixels: a touch at x 300 with scrollX 150 and density 3 gives
            // 150.
            float x = (event.getX() + getScrollX()) / density;
            float y = (event.getY() + getScrollY()) / density;
            for (RectF area : stealTouchAreas) {
                if (area.contains(x, y)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                }
            }
        }
        // The WebView receives every event whether or not an area matched, so the page still
        // handles the touch itself.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (onOverScrolledListener != null) {
            onOverScrolledListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }
}
