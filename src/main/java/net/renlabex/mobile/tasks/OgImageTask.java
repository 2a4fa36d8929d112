/*
 * Finds the Open Graph image of a web page for a shout. It downloads the page, picks the og:image
 * meta tag, saves the link on the shout in the database and, if the view holder still shows the
 * same item, updates that holder. doInBackground takes the shout id as its first parameter and
 * fills html and ogImageLink. onPostExecute then writes to the database and posts the image update
 * through the handler inherited from BaseHolderTask.
 */
package net.renlabex.mobile.tasks;

import android.os.Handler;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.shout2.ShoutModifier;
import net.renlabex.mobile.v1.task.BaseHolderTask;
import net.renlabex.mobile.v1.utils.AttachmentHolder;
import net.renlabex.mobile.v1.utils.TaskListener;
import net.renlabex.mobile.v1.utils.ValidationException;

public class OgImageTask extends BaseHolderTask {

    TaskListener shoutView;
    private String url;
    private String html = null;
    private String ogImageLink;

    public OgImageTask(
            Handler h,
            AttachmentHolder ah,
            int position,
            TaskListener sv,
            String url) {
        super(h, ah, position);
        Log.d("Og Image Task", "OgImageTask Constructor");
        this.shoutView = sv;
        this.url = url;

    }

    @Override
    protected String getLogTag() {
        return OgImageTask.class.getSimpleName();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params must contain at least one element, the shout id, or this throws
        // ArrayIndexOutOfBoundsException.
        shoutId = params[0];
        try {
            html = httpGet(url);
        } catch (Exception e) {
            Log.e("TAG", "Something got messed up badly", e);
        }
        if (html != null) {
            ogImageLink = extractOgImage(html);
        }
        // Returns true even when the fetch or parse produced nothing, so onPostExecute still runs
        // the database update, with a null link in that case.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean results) {
        if (results) {
            try {
                Log.d("Og Image Task", "Before running shout modificator");
                DB.imageInfoDao().updateShout(true, shoutId, ogImageLink, new ShoutModifier.OgLinkImageModifier());
            } catch (ValidationException e) {
                Log.d("Og Image Task","Actions exception");
                e.printStackTrace();
            } catch (SQLException e) {
                Log.d("Og Image Task", "SQL exception");
                e.printStackTrace();
            }

            // The position check skips a holder that now reports a different position than the one
            // this task was created for, e.g. a task created for 5 leaves alone a holder now at 9.
            if ((holder != null) && (holder.getPosition() == position) && (ogImageLink != null)) {
                holder.setOpenGraphImageLink(ogImageLink);
            }

            if ((holder != null) && (handler != null) && (holder.getPosition() == position) && (ogImageLink != null)) {
                // The image update is posted to the handler rather than run directly, and it
                // checks the holder's stored link again when it runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.getOpenGraphImageLink() != null) {
                            holder.updateOgImagePhoto(position, ogImageLink);
                        }
                    }
                });
            }
        }
    }

    public String extractOgImage(String html) {
        Log.d("Og Image Task", "Extract og image");
        Source document = new Source(html);
        List<Element> list = document.getAllElements("meta");

        String link = null;

        // There is no break, so if the page has several og:image tags, the content of the last one
        // wins.
        for (Element e : list) {
            String metaProperty = e.getAttributeValue("property");

            if ((metaProperty != null) && (metaProperty.equals("og:image"))) {
                link = e.getAttributeValue("content");
                Log.d("OG:IMAGE", String.valueOf(link));
            }
        }
        return link;
    }

    public String httpGet(String urlStr) throws IOException {
        Log.d("Og Image Task","perform get request");
        // This is a blocking OkHttp call, so it must run off the main thread; a new client is
        // built for each request.
        com.squareup.okhttp.Response response = new OkHttpClient().newCall(new Request.Builder().url(urlStr).build()).execute();
        return response.body().string();
    }
}
