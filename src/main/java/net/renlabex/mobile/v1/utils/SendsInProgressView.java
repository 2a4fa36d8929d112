/*
 * Shows one child widget per in-progress send and keeps the children in step with each list of
 * SendStatus values passed in. updateSends removes widgets whose id is absent, updates existing
 * ones in place and appends new ones; widgetsById and the view tags are both keyed by status id.
 * New widgets receive whatever FragmentManager is set at creation time, so setFragmentManager must
 * come before the updates it should affect.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.sends.SendTracker.SendStatus;

public class SendsInProgressView extends LinearLayout {

    /**
     * Maps a send id to its widget; an entry exists exactly while the widget is meant to be shown.
     */
    private HashMap<UUID, SendInProgressWidget> widgetsById = new HashMap<>();
    private LinearLayout container = null;
    private FragmentManager fragmentManager = null;

    public SendsInProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sends_in_progress_layout, this);
        // Widgets are added to this inner container, not to this view directly.
        container = ((LinearLayout) this.findViewById(R.id.sends_in_progress_container));
    }

    private SendInProgressWidget createWidget(SendStatus sendStatus) {
        SendInProgressWidget widget = new SendInProgressWidget(getContext());
        widget.setFragmentManager(this.fragmentManager);
        widget.setStatus(sendStatus);

        return widget;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void updateSends(List<SendStatus> sendStatuses) {
        List<SendInProgressWidget> widgetsToRemove = new ArrayList<>();

        // Removals are collected first, because removing from the map while iterating its keySet
        // would throw ConcurrentModificationException.
        for (UUID existingWidgetId : widgetsById.keySet()) {
            boolean remove = true;

            for (SendStatus statusFromService : sendStatuses) {
                if (statusFromService.id.equals(existingWidgetId)) {
                    remove = false;
                }
            }

            if (remove) {
                widgetsToRemove.add(widgetsById.get(existingWidgetId));
            }
        }

        for (SendInProgressWidget w : widgetsToRemove) {
            // The tag set at creation gives the id; the view is removed only if the container
            // still holds a view with that tag.
            UUID uuid = (UUID) (w.getTag());
            View findViewWithTag = container.findViewWithTag(uuid);
            if (findViewWithTag != null) {
                container.removeView(w);
            }

            widgetsById.remove(uuid);
        }

        // New widgets are appended in list order and existing ones keep their position. If an id
        // appears twice, the second status updates the widget created for the first.
        for (SendStatus sendStatus : sendStatuses) {
            SendInProgressWidget view = null;

            if (widgetsById.containsKey(sendStatus.id)) {
                view = widgetsById.get(sendStatus.id);
            }

            if (view != null) {
                view.setStatus(sendStatus);
            } else {
                view = createWidget(sendStatus);
                widgetsById.put(sendStatus.id, view);
                // FILL_PARENT is the older name for MATCH_PARENT.
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT
                ));
                view.setTag(sendStatus.id);
                container.addView(view);
            }
        }
    }
}
