/*
 * Renders markdown-style links as clickable spans in a SpannableStringBuilder. A regular
 * expression finds each link. The text before it is copied, the link text is appended with a span
 * over it, and the text after the last link is appended at the end. Link targets are parsed once
 * while building, not on each click.
 */
package com.altero.pugpigbolt.util;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.altero.pugpigbolt.App;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns markdown links "[text](url)" into clickable, coloured text; the rest stays as is.
 */
public class MarkdownLinkParser
{
    public enum LinkBehaviour
    {
        /** Links are routed through App.handleDeepLink. */
        app
    }

    /**
     * Link text may not contain "]", and a URL may contain neither ")" nor whitespace. "[a](b c)"
     * therefore stays literal text, as does a link whose URL itself has a ")".
     */
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]*)\\]\\(([^)\\s]*)\\)");

    public static CharSequence spannedStringFromMarkdownString(Context context, App.DeepLinkSource source, String markdown, LinkBehaviour behaviour, int linkColour)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (markdown == null) {
            return builder;
        }
        Matcher matcher = LINK.matcher(markdown);
        int last = 0;
        while (matcher.find()) {
            builder.append(markdown, last, matcher.start());
            // Records where the link text starts in the output, so the span covers just that text
            // and not the brackets or URL.
            int start = builder.length();
            builder.append(matcher.group(1));
            // A path alone ("/c/signin") is a link into the app: it is resolved against the live site.
            String target = matcher.group(2);
            Uri uri = Uri.parse(target.startsWith("/") ? App.INSTANCE.sourceBaseUrl + target : target);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Only one behaviour exists; a new enum value would make clicks do nothing
                    // until a case is added here.
                    switch (behaviour) {
                        case app:
                            App.handleDeepLink(context, uri, source, false);
                            break;
                    }
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    // The superclass call keeps ClickableSpan's default underline; only the colour
                    // is replaced.
                    super.updateDrawState(paint);
                    paint.setColor(linkColour);
                }
            }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = matcher.end();
        }
        // Appends what follows the last link, or the whole input when it contains no link.
        builder.append(markdown, last, markdown.length());
        return builder;
    }
}
