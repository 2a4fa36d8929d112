package net.renlabex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import net.renlabex.mobile.fragments.ShoutDetailFragment;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.media.ShoutType;

/**
 * Base of the full-screen shout screen: it reads the extras, holds the toolbar and the detail panel
 * (owner, body and counters of the shout on screen) over the pager, and hands results back to the
 * list that opened it.
 */
public abstract class AbstractShoutDetailActivity extends RenlabexAppCompatActivity implements ShoutDetailFragment.ShoutDetailListener {

    protected Bundle extras;
    protected String shoutId;
    protected ShoutType fragmentType;

    private Toolbar toolbar;
    private View detailPanel;
    private TextView ownerView;
    private TextView bodyView;
    private TextView countersView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shoutdetail_activity);

        extras = getIntent().getExtras();
        shoutId = extras.getString("id");
        fragmentType = (ShoutType) extras.get("FRAGMENT_ENUM");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        detailPanel = findViewById(R.id.shoutdetail_panel);
        ownerView = (TextView) findViewById(R.id.shoutdetail_panel_owner);
        bodyView = (TextView) findViewById(R.id.shoutdetail_panel_body);
        countersView = (TextView) findViewById(R.id.shoutdetail_panel_counters);
    }

    /**
     * Shows the shout on screen in the detail panel. The owner shown is the reshouter when there is
     * one, as in the lists.
     */
    public void bindShout(AbstractShout shout, boolean showCounters) {
        if (shout == null) {
            return;
        }
        String nick = shout.getReshouter() != null ? shout.getReshouter().getNick() : shout.getOwner().getNick();
        ownerView.setText(nick);
        getSupportActionBar().setTitle(nick);

        String body = shout.getBody();
        bodyView.setVisibility(body != null && !body.isEmpty() ? View.VISIBLE : View.GONE);
        bodyView.setText(body != null ? Html.fromHtml(body.replace("\n", "<br />")) : "");

        countersView.setVisibility(showCounters ? View.VISIBLE : View.GONE);
        countersView.setText(getString(R.string.shoutdetail_counters, shout.getLikes(), shout.getReplies(), shout.getForwards()));
    }

    /**
     * A tap on the image hides the toolbar and the detail panel, so the image fills the screen; the
     * next tap brings them back.
     */
    public void toggleDetailVisibility() {
        int visibility = detailPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        detailPanel.setVisibility(visibility);
        toolbar.setVisibility(visibility);
    }

    @Override
    public void onAttachmentClick() {
        toggleDetailVisibility();
    }

    public abstract AbstractShout getShout();

    public abstract Intent buildIntent(AbstractShout shout);

    public abstract void setResultData(int resultCode, Intent resultIntent);

    /**
     * Keeps the result that going back hands to the list, e.g. code 1 with "REMOVE_SHOUT".
     */
    public void setDetailResult(int resultCode, Intent data) {
        setResultData(resultCode, data);
    }

    public void setShoutResult(int resultCode, Intent data) {
        setDetailResult(resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
