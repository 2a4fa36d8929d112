package net.renlabex.mobile.v1.api;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.db.dto.PublicShout;
import net.renlabex.mobile.v1.json.GsonProvider;
import net.renlabex.mobile.v1.utils.DataException;
import net.renlabex.mobile.v1.utils.MessageBuilder;

import org.msgpack.type.Value;

/**
 * Reads the public shout timeline. Both queries go through loadShouts, so both share its null and
 * error rules.
 */
public class PublicShoutApi extends UserApi {

    private final static String tag = PublicShoutApi.class.getSimpleName();

    /**
     * Obtiene los "gritos" desde el timeline publico.
     *
     * @return La lista de gritos extraídos desde el timeline público.
     * @throws DataException si ocurre un error con los datos
     * @throws IOException   si ocurre un error con la comunicación
     */
    public static List<PublicShout> fetchPublicShouts() throws DataException, IOException, HttpException {
        // Asks only for the first page: start=0, sorted by likes, with the count taken from the
        // publicshouts_max resource.
        MessageBuilder request =
                UserApi.baseRequest()
                        .appendResourceString(Integer.valueOf(R.string.public_action))
                        .appendMsgpack()
                        .appendString("?sort_by=likes&attachment_type=-1")
                        .appendString("&start=0&count=")
                        .appendResourceInt(R.integer.publicshouts_max);

        return loadShouts(request.toString());
    }

    /**
     * Obtiene los "gritos" desde el timeline publico a partir del grito
     * indicado por since_id.
     *
     * @return La lista de gritos extraídos desde el timeline público.
     * @throws DataException si ocurre un error con los datos
     * @throws IOException    si ocurre un error con la comunicación
     */
    public static List<PublicShout> parseUserShouts(String lastId) throws DataException, IOException, HttpException {

        // lastId is appended unencoded, so it must already be URL-safe. The count comes from
        // publicshouts_move_backward, not publicshouts_max.
        MessageBuilder request =
                UserApi.baseRequest()
                        .appendResourceString(Integer.valueOf(R.string.public_action))
                        .appendMsgpack()
                        .appendString("?since_id=")
                        .appendString(lastId)
                        .appendString("&sort_by=likes&attachment_type=-1")
                        .appendString("&start=0&count=")
                        .appendResourceInt(R.integer.publicshouts_move_backward);

        return loadShouts(request.toString());
    }

    /**
     * Obtiene la lista de gritos desde la url indicada
     *
     * @param url url a utilizar
     * @return La lista de gritos extraídos desde el timeline público.
     * @throws DataException si ocurre un error con los datos
     * @throws IOException   si ocurre un error con la comunicación
     */
    private static List<PublicShout> loadShouts(String url)
            throws DataException, IOException, HttpException {

        // Never returns null; a null response leaves this empty list.
        List<PublicShout> shouts = new ArrayList<>();

        if (useMsgPack()) {
            Value result = HttpApi.getSignedValue(url);
            if (result != null) {
                // Each element is rendered with Value.toString() and parsed by Gson. Parse errors
                // in this path are not caught and reach the caller.
                for (Value shout : result.asArrayValue()) {
                    PublicShout ps = GsonProvider.getGson().fromJson(shout.toString(), PublicShout.class);
                    shouts.add(ps);
                }
            }
        } else {
            String raw = HttpApi.getString(url);
            if (raw != null) {
                try {
                    PublicShout[] results = GsonProvider.getGson().fromJson(raw, PublicShout[].class);

                    // Arrays.asList gives a fixed-size list, unlike the ArrayList built in the
                    // MessagePack path, so callers must not add to it.
                    shouts = results != null ? Arrays.asList(results) : shouts;
                } catch (JsonParseException e) {
                    // Malformed JSON is only logged, and an empty list is returned.
                    RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
                }
            }
        }

        return shouts;
    }
}
