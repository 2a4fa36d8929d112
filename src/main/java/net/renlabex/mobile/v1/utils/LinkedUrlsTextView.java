/*
 * Turns URLs in a TextView's text into clickable spans and sends each tap either to a text-link
 * listener or to the normal click listener, never both. setSpannedText copies the incoming spans
 * and asks collectLinks for link ranges. setSpansAsText then attaches a TextLinkSpan to each range
 * before showing the text. Touches reach the movement method first, and the touchInProgress and
 * suppressClick flags stop a link tap from also firing the view's click listener. Image
 * long-clicks are passed on only for images whose source is a URL.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renlabex.mobile.app.RenlabexLog;

public class LinkedUrlsTextView extends TextView implements View.OnClickListener, ImageLongClickListener {
    /**
     * True only while super.onTouchEvent runs; span clicks that arrive during that window are
     * ignored.
     */
    protected boolean touchInProgress = false;
    protected View.OnClickListener userClickListener;
    ImageLongClickListener imageLongClickListener = null;
    TextLinkListener textLinkClickListener = null;
    /**
     * Matches http, https, ftp or file URLs. The final character class excludes '.', ',', ';',
     * ':', '?' and '!', so trailing sentence punctuation stays outside the link.
     */
    Pattern urlPattern = Pattern
            .compile("(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", Pattern.CASE_INSENSITIVE);
    /**
     * Replaced on each setSpannedText call; collectLinks fills it and setSpansAsText reads it.
     */
    protected ArrayList<Link> links = new ArrayList<Link>();
    /**
     * Set by a link click and cleared by the next onClick, which then skips the user's listener.
     */
    protected boolean suppressClick;

    public LinkedUrlsTextView(Context context) {
        super(context);
    }

    public LinkedUrlsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        links = new ArrayList<Link>();
    }

    public LinkedUrlsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("unchecked")
	public void setSpannedText(Spanned text) {
        // Copy the existing spans onto a new spannable
        Object[] spans = text.getSpans(0, text.length(), Object.class);
        // Building from the plain string drops the original spans, so each one is re-applied with
        // its own start, end and flags.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text.toString());

        if (spans != null && spans.length > 0)
            for (Object span : spans)
                spannable.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));

        // A fresh list, so links from earlier text are not applied again.
        links = new ArrayList<Link>();
        collectLinks(links, spannable);
        setSpansAsText(spannable);
    }

    public void setSpansAsText(Spannable text){
        for (int i = 0; i < links.size(); i++) {
            Link l = links.get(i);
            // Link spans are layered over the copied spans. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
            // inserted at either edge out of the link.
            text.setSpan(l.span, l.start, l.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        try{
            // An ArrayIndexOutOfBoundsException from setText is logged and not rethrown.
            setText(text);
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            RenlabexLog.errorIfEnabled("LinkedUrl","ArrayOutOfBound");
        }
    }

    /**
     * Hook for subclasses to add more patterns; this version finds URLs only and marks them for
     * underlining.
     */
    protected void collectLinks(ArrayList<Link> links, Spannable text) {
        addMatches(links, text, urlPattern, true);
    }

    public void setOnTextLinkClickListener(TextLinkListener listener){this.textLinkClickListener = listener;}

    public void setOnImageLongClickListener(ImageLongClickListener listener){this.imageLongClickListener = listener;}

    /**
     * Appends one Link per match of the pattern, in text order. Each span keeps the matched text
     * as its url and is underlined only when isUrl is true.
     */
    protected final void addMatches(ArrayList<Link> links, Spannable text, Pattern pattern, boolean isUrl) {
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            Link l = new Link();
            l.text = text.subSequence(start, end);
            l.span = new TextLinkSpan(l.text.toString(), isUrl);
            l.start = start;
            l.end = end;
            links.add(l);

        }
    }

    /**
     * One detected link: its text, its span, and its [start, end) range in the spannable.
     */
    class Link {
        CharSequence text;
        TextLinkSpan span;
        int start, end;
    }

    // ClickableSpan that forwards link clicks to the text link listener
    public class TextLinkSpan extends ClickableSpan {

        private boolean underline;
        private String url;

        public TextLinkSpan(String url, boolean underline) {
            super();
            this.url = url;
            this.underline = underline;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(underline);
        }

        public void onClick(View view) {
            // Without a text-link listener, clicking the span does nothing.
            if (LinkedUrlsTextView.this.textLinkClickListener != null) {
                if (view instanceof LinkedUrlsTextView) {
                    // A click that arrives while super.onTouchEvent is running is dropped, so only
                    // clicks outside that window reach the listener.
                    if (((LinkedUrlsTextView) view).isTouchInProgress()) {
                        return;
                    } else
                        ((LinkedUrlsTextView) view).suppressNextClick();
                }
                LinkedUrlsTextView.this.textLinkClickListener.onTextLinkClick(view, url);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The cast assumes the text is Spannable whenever a movement method is set. This explicit
        // call runs while touchInProgress is still false, so link clicks raised here are
        // delivered.
        if (getMovementMethod() != null)
            getMovementMethod().onTouchEvent(this, (Spannable) getText(), event);

        touchInProgress = true;
        boolean result = super.onTouchEvent(event);
        touchInProgress = false;
        return result;
    }

    public boolean isTouchInProgress() {
        return touchInProgress;
    }

    public void suppressNextClick() {
        suppressClick = true;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        userClickListener = l;
        // The view registers itself as the real listener, so onClick can filter out taps that
        // already hit a link.
        super.setOnClickListener(this);
    }

    public void onClick(View v) {
        // Consumes the suppression for exactly one click.
        if (suppressClick) {
            suppressClick = false;
        } else {
            if (userClickListener != null) {
                userClickListener.onClick(v);
            }
        }
    }

    @Override
    public void onImageLongClickListener(ImageSpan image) {
        // matches() requires the whole image source to be a URL, not merely to contain one.
        Matcher matcher = urlPattern.matcher(image.getSource());
        boolean hasUrl = matcher.matches();
        if (this.imageLongClickListener != null && hasUrl)
            this.imageLongClickListener.onImageLongClickListener(image);
    }
}
