/*
 * Extends scrolling text navigation so that a TextView's clickable spans can be reached by arrow
 * keys, opened by touch, and, for images inside the text, long-pressed. Arrow keys first try to
 * move the selection to the previous or next clickable span among the visible lines, and fall back
 * to ordinary scrolling when none qualifies. Touch down selects the span under the finger and
 * touch up fires its click. For image spans in a widget that implements ImageLongClickListener, a
 * down instead posts a delayed runnable that reports the long press unless a later event cancels
 * it. The pending runnable and the down coordinates are state shared between onTouchEvent and that
 * runnable, and getInstance hands the same instance to every caller.
 */
package net.renlabex.mobile.v1.utils;

import android.os.Handler;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

public class ClickableSpanMovementMethod extends ScrollingMovementMethod {
    private static final String TAG = ClickableSpanMovementMethod.class.getSimpleName();

    /**
     * Direction codes for moveSelectionToSpan; CLICK fires the span under the current selection
     * instead of moving it.
     */
    private static final int CLICK = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 3;

    /**
     * Zero-width marker that onTakeFocus sets when focus arrives backwards; with no selection
     * present, its presence makes moveSelectionToSpan start from the end of the text.
     */
    private static Object NO_COPY_SPAN = new NoCopySpan.Concrete();
    /**
     * Created on the constructing thread's Looper, so long-press runnables run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Non-null only while a long press is scheduled and not yet delivered or cancelled.
     */
    private Runnable pendingLongClick = null;
    /**
     * Where the pending long press began, used by the 100 px movement tolerance in onTouchEvent.
     */
    private int downX = -1;
    private int downY = -1;

    /**
     * Moving up reaches the previous link (LEFT); only if none qualifies does the view scroll.
     */
    protected boolean up(TextView widget, Spannable buffer) {
        if (moveSelectionToSpan(LEFT, widget, buffer)) {
            return true;
        }

        return super.up(widget, buffer);
    }

    /**
     * Moving down reaches the next link (RIGHT); otherwise the view scrolls.
     */
    protected boolean down(TextView widget, Spannable buffer) {
        if (moveSelectionToSpan(RIGHT, widget, buffer)) {
            return true;
        }

        return super.down(widget, buffer);
    }

    protected boolean left(TextView widget, Spannable buffer) {
        if (moveSelectionToSpan(LEFT, widget, buffer)) {
            return true;
        }

        return super.left(widget, buffer);
    }

    protected boolean right(TextView widget, Spannable buffer) {
        if (moveSelectionToSpan(RIGHT, widget, buffer)) {
            return true;
        }

        return super.right(widget, buffer);
    }

    /**
     * Returns true only when LEFT or RIGHT moved the selection, and false otherwise, including
     * after CLICK, so callers fall back to scrolling. The search covers only spans overlapping the
     * visible lines: the scroll offset and the view height minus vertical padding are mapped to
     * lines, then to text offsets.
     */
    private boolean moveSelectionToSpan(int direction, TextView widget, Spannable buffer) {
        boolean result = false;

        Layout layout = widget.getLayout();

        try {
            if (layout != null && buffer != null) {
                int padding = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
                int top = widget.getScrollY();
                int bottom = top + widget.getHeight() - padding;

                int firstLine = layout.getLineForVertical(top);
                int lastLine = layout.getLineForVertical(bottom);
                int firstOffset = layout.getLineStart(firstLine);
                int lastOffset = layout.getLineEnd(lastLine);

                ClickableSpan[] links = buffer.getSpans(firstOffset, lastOffset,
                        ClickableSpan.class);
                int linkCount = links.length;
                int left = Selection.getSelectionStart(buffer);
                int right = Selection.getSelectionEnd(buffer);

                // Normalises a selection made backwards so that left is never greater than right.
                if (left > right) {
                    int temp = left;

                    left = right;
                    right = temp;
                }

                // With no selection but the backward-focus marker present, a caret is placed at
                // the end of the text.
                if ((left < 0) && (buffer.getSpanStart(NO_COPY_SPAN) >= 0)) {
                    left = buffer.length();
                    right = left;
                }

                // A selection below the visible area collapses to a caret at MAX_VALUE, one above
                // it to -1; with a caret, both directions consider every visible link.
                if (left > lastOffset) {
                    left = Integer.MAX_VALUE;
                    right = Integer.MAX_VALUE;
                }

                if (right < firstOffset) {
                    left = -1;
                    right = -1;
                }

                int bestStart;
                int bestEnd;

                switch (direction) {
                    // The link with the greatest end wins among those ending before the selection
                    // end, or among all visible links when the selection is a caret. Example:
                    // links [5,10) and [20,30) with [20,30) selected: only [5,10) ends before 30,
                    // so it becomes selected, anchored at its end.
                    case LEFT:
                        bestStart = -1;
                        bestEnd = -1;

                        for (int i = 0; i < linkCount; i++) {
                            ClickableSpan link = links[i];
                            int end = buffer.getSpanEnd(link);

                            if ((end < right) || (left == right)) {
                                if (end > bestEnd) {
                                    bestStart = buffer.getSpanStart(link);
                                    bestEnd = end;
                                }
                            }
                        }

                        if (bestStart >= 0) {
                            Selection.setSelection(buffer, bestEnd, bestStart);
                            return true;
                        }

                        break;

                    // bestEnd1 holds a span's start and bestStart1 its end; the smallest start
                    // after left wins. Example: with [5,10) selected, [20,30) starts after 5 and
                    // is selected from start to end.
                    case RIGHT:
                        int bestStart1 = Integer.MAX_VALUE;
                        int bestEnd1 = Integer.MAX_VALUE;

                        for (int i = 0; i < linkCount; i++) {
                            ClickableSpan link = links[i];
                            int start = buffer.getSpanStart(link);

                            if ((start > left) || (left == right)) {
                                if (start < bestEnd1) {
                                    bestStart1 = buffer.getSpanEnd(link);
                                    bestEnd1 = start;
                                }
                            }
                        }

                        if (bestStart1 < Integer.MAX_VALUE) {
                            Selection.setSelection(buffer, bestEnd1, bestStart1);
                            return true;
                        }

                        break;
                    // Fires only when the selection is a range that covers exactly one clickable
                    // span.
                    case CLICK:
                        if (left < right) {
                            ClickableSpan[] link = buffer.getSpans(left, right, ClickableSpan.class);

                            if (link.length == 1) {
                                link[0].onClick(widget);
                            }
                        }

                        break;

                }
            }
        } catch (NullPointerException e) {
            Crashlytics.setString(TAG, "onTouchEvent: For some reason layout is null at this point. We catch it to avoid crashes");
            Crashlytics.logException(e);
        }

        return result;
    }

    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // A pending long press survives a new DOWN or a move of under 100 px on both axes from the
        // down point; any other event removes it from the handler.
        if (this.pendingLongClick != null) {
            if (action == MotionEvent.ACTION_DOWN) {
            } else if (action == MotionEvent.ACTION_MOVE && (Math.abs(x - this.downX) < 100 && Math.abs(y - this.downY) < 100)) {
                //Caso en el que el movimiento fue pequeño. Ignoro el evento y sigo esperando.
            } else {
                this.handler.removeCallbacks(this.pendingLongClick);
                this.pendingLongClick = null;
            }

        }


        // Only DOWN and UP are hit-tested; every other action goes straight to scrolling.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            try {
                int newX = x;
                int newY = y;

                // Converts view coordinates to layout coordinates by removing padding and adding
                // scroll. Example: x=50, left padding 16, scrollX 0 gives newX 34.
                if (widget.getLayout() == null) {
                    newX -= widget.getCompoundPaddingLeft();
                    newY -= widget.getCompoundPaddingTop();
                } else {
                    newX -= widget.getTotalPaddingLeft();
                    newY -= widget.getTotalPaddingTop();
                }

                newX += widget.getScrollX();
                newY += widget.getScrollY();

                ClickableSpan[] links = null;
                ImageSpan[] image = null;
                Layout layout = widget.getLayout();

                if (layout != null) {
                    int line = layout.getLineForVertical(newY);
                    int off = layout.getOffsetForHorizontal(line, newX);

                    // A touch past the end of a line's text finds no span, because
                    // getOffsetForHorizontal would otherwise return that line's last offset.
                    if (newX <= layout.getLineWidth(line)) {
                        links = buffer.getSpans(off, off, ClickableSpan.class);
                        image = buffer.getSpans(off, off, ImageSpan.class);
                    }
                }

                // Images take priority over links, and the event is consumed whenever the widget
                // implements ImageLongClickListener.
                if (image != null && image.length != 0 && widget instanceof ImageLongClickListener) {
                    // This source is matched by exact string comparison. A DOWN on it schedules
                    // nothing but is still consumed, and on UP the first clickable span at the
                    // same offset is clicked.
                    if (image[0].getSource().equals("http://images.example/B/B/5/F/2/F/883.png")) {
                        if (action == MotionEvent.ACTION_UP) {
                            // A tap on this image opens the link it sits in instead of waiting for a long click
                            links[0].onClick(widget);
                        }
                    } else {
                        // Other images: each DOWN cancels any earlier runnable and schedules a new
                        // one for 1000 ms later; if no cancelling event arrives first, the
                        // listener receives this image span.
                        if (action == MotionEvent.ACTION_DOWN) {
                            if (this.pendingLongClick != null) {
                                this.handler.removeCallbacks(this.pendingLongClick);
                            }

                            this.pendingLongClick = new ImageLongClickRunnable(image[0], (ImageLongClickListener) widget);

                            this.handler.postDelayed(this.pendingLongClick, 1000);

                            this.downX = x;
                            this.downY = y;
                        }
                    }

                    return true;
                }

                // DOWN highlights the link by selecting its full range and UP opens it; touching
                // outside any link clears the selection before falling through to scrolling.
                if (links != null && links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                    }
                    return true;
                } else {
                    Selection.removeSelection(buffer);
                }
            } catch (NullPointerException e) {
                Crashlytics.setString(TAG, "onTouchEvent: For some reason widget is null at this point. We catch it to avoid crashes");
                Crashlytics.logException(e);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Runs when the method is attached to text, clearing the selection and any leftover
     * backward-focus marker.
     */
    public void initialize(TextView widget, Spannable text) {
        Selection.removeSelection(text);
        text.removeSpan(NO_COPY_SPAN);
    }

    /**
     * Backward focus adds the POINT_POINT marker at offset 0; forward focus removes it.
     */
    public void onTakeFocus(TextView view, Spannable text, int dir) {
        Selection.removeSelection(text);

        if ((dir & View.FOCUS_BACKWARD) != 0) {
            text.setSpan(NO_COPY_SPAN, 0, 0, Spannable.SPAN_POINT_POINT);
        } else {
            text.removeSpan(NO_COPY_SPAN);
        }
    }

    private static ClickableSpanMovementMethod INSTANCE;

    /**
     * Synchronized lazy creation; every later call returns the same object, so its touch state is
     * shared.
     */
    public static synchronized MovementMethod getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ClickableSpanMovementMethod();
        }

        return INSTANCE;
    }

    /**
     * Delivers the long press, then clears pendingLongClick so later events do not try to remove
     * an already-run callback.
     */
    private class ImageLongClickRunnable implements Runnable {

        private ImageSpan image;
        private ImageLongClickListener listener;

        public ImageLongClickRunnable(ImageSpan image, ImageLongClickListener listener) {
            this.image = image;
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.onImageLongClickListener(image);
            ClickableSpanMovementMethod.this.pendingLongClick = null;
        }
    }
}
