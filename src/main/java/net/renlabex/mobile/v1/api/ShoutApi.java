package net.renlabex.mobile.v1.api;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.Comment;
import net.renlabex.mobile.v1.db.dto.PublicShout;
import net.renlabex.mobile.v1.db.dto.Reply;
import net.renlabex.mobile.v1.db.dto.ReplyResponseWrapper;
import net.renlabex.mobile.v1.db.dto.ServiceResponse;
import net.renlabex.mobile.v1.db.dto.TrendingShout;
import net.renlabex.mobile.v1.json.GsonProvider;
import net.renlabex.mobile.v1.utils.DataException;
import net.renlabex.mobile.v1.utils.MessageBuilder;

import org.msgpack.type.Value;

/**
 * Static calls for shouts, favorites, comments and replies. Most methods catch every exception
 * around the request, log it, and report failure as false or null. getComment, addComment and
 * addReply let errors reach the caller, and so does getReplies outside its parse loop.
 */
public class ShoutApi extends UserApi {

    private final static String tag = ShoutApi.class.getSimpleName();

    /**
     * Borrar el grito del usuario.
     *
     * @return Si se borro el grito
     * @throws Exception
     */
    public static Boolean deleteShout(String id) throws Exception {
        // id is appended straight after the resource path, without encoding.
        MessageBuilder request =
            UserApi.baseRequest()
                .appendResourceString(Integer.valueOf(R.string.deleteshout_action))
                .appendString(id);

        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + request.toString());

        // Stays null if posting or parsing fails, and the check below then turns that into false.
        ServiceResponse response = null;

        try {
            // POST with a null payload: the target is carried only in the path.
            String raw = HttpApi.postSigned(request.toString(), null);
            response = GsonProvider.getGson().fromJson(raw, ServiceResponse.class);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        RenlabexLog.infoIfEnabled(tag, "Delete response: " + response);

        // Success means the parsed body's code equals the string "200". Any other code, a failed
        // request or an unparseable body all give false.
        if (response != null && response.getCode().equals("200")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Obtiene la lista de gritos favoritos
     * @return id de los gritos
     * @throws Exception
     */
    public static HashMap<String, Boolean> getFavoriteShoutIds () throws Exception {
        // The map serves as a set of favorite ids. Every value is true, and duplicate ids collapse
        // into one key.
        MessageBuilder request =
                UserApi.baseRequest()
                        .appendResourceString(Integer.valueOf(R.string.shoutfav_list));

        PublicShout[] results = null;
        List<PublicShout> shouts = new ArrayList<PublicShout>();
        HashMap<String, Boolean> ids = new HashMap<String, Boolean>();

        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + request.toString());

        // Any failure is logged and the map is returned as built so far. An empty map, never null,
        // therefore stands for both "no favorites" and an error.
        try {
            String raw = HttpApi.getSignedString(request.toString());
            results = GsonProvider.getGson().fromJson(raw, PublicShout[].class);

            // A null parse result, as from an empty body, keeps the empty list, so the loop does
            // nothing.
            shouts = results != null ? Arrays.asList(results) : shouts;
            for (PublicShout shout: shouts) {
                ids.put(shout.getId(), true);
            }
            Log.d(tag, Integer.toString(shouts.size()));
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }
        return ids;
    }

    /**
     * Agrega un shout a los favoritos.
     *
     * @return Si se agrego a los favoritos.
     * @throws Exception
     */
    public static Boolean favoriteShout(String id) throws Exception {
        MessageBuilder request =
            UserApi.baseRequest()
                .appendResourceString(Integer.valueOf(R.string.shoutfav_action))
                .appendString(id);

        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + request.toString());

        ServiceResponse response = null;

        try {
            // Same contract as deleteShout: true only when the body code is "200".
            String raw = HttpApi.postSigned(request.toString(), null);
            response = GsonProvider.getGson().fromJson(raw, ServiceResponse.class);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        RenlabexLog.infoIfEnabled(tag, "Fav response: " + response);

        if (response != null && response.getCode().equals("200")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Quita un shout a los favoritos.
     *
     * @return Si se quito a los favoritos.
     * @throws Exception
     */
    public static Boolean unfavoriteShout(String id) throws Exception {
        MessageBuilder request =
                UserApi.baseRequest()
                        .appendResourceString(Integer.valueOf(R.string.shoutunfav_action))
                        .appendString(id);

        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + request.toString());

        ServiceResponse response = null;

        try {
            // Same contract as favoriteShout, against the unfavorite resource.
            String raw = HttpApi.postSigned(request.toString(), null);
            response = GsonProvider.getGson().fromJson(raw, ServiceResponse.class);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        RenlabexLog.infoIfEnabled(tag, "Fav response: " + response);

        if (response != null && response.getCode().equals("200")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * Obtiene el shout
     */
    public static <T extends AbstractShout> AbstractShout getShout(String id, Class<T> type) throws DataException, IOException {

        MessageBuilder request =
            UserApi.baseRequest()
                .appendResourceString(Integer.valueOf(R.string.showshout_action))
                .appendString(id)
                .appendMsgpack();

        AbstractShout shout = null;
        try {

            // Returns null on every failure. The outer catch absorbs transport and parse errors,
            // so DataException and IOException are not thrown from here.
            if (useMsgPack()) {
                Value result = null;
                try {
                    result = HttpApi.getSignedValue(request.toString());
                } catch (HttpException e) {
                    // An unauthorized reply is sent as a local broadcast with action
                    // "net.renlabex.broadcast.unauthorized". Any other HTTP error shows a long
                    // toast. In both cases result stays null and null is returned.
                    if (e.isUnauthorized()) {
                        Intent intent = new Intent("net.renlabex.broadcast.unauthorized");
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                    } else {
                        Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.could_not_load_shout),
                                Toast.LENGTH_LONG).show();
                    }
                }

                if (result != null) {
                    // Gson builds the requested type T, but the declared return type is
                    // AbstractShout, so callers cast the result.
                    shout = GsonProvider.getGson().fromJson(result.toString(), type);
                }

            } else {
                // In the JSON path, HTTP errors only reach the log, with no broadcast and no
                // toast.
                String raw = HttpApi.getString(request.toString());
                shout = GsonProvider.getGson().fromJson(raw, type);
            }
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        return shout;
    }

    /**
     * Obtiene un shout que está en trending
     */
    public static TrendingShout getTrendingShout(String id) throws DataException, IOException {

        MessageBuilder request =
            UserApi.baseRequest()
                .appendResourceString(Integer.valueOf(R.string.showshout_action))
                .appendString(id)
                .appendMsgpack();

        TrendingShout shout = null;
        try {
            // Same request as getShout, but an HTTP error other than unauthorized is dropped
            // silently, with no toast.
            if (useMsgPack()) {
                Value result = null;
                try {
                    result = HttpApi.getSignedValue(request.toString());
                } catch (HttpException e) {
                    if (e.isUnauthorized()) {
                        Intent intent = new Intent("net.renlabex.broadcast.unauthorized");
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                    }
                }

                if (result != null) {
                    shout = GsonProvider.getGson().fromJson(result.toString(), TrendingShout.class);
                }

            } else {
                String raw = HttpApi.getString(request.toString());
                shout = GsonProvider.getGson().fromJson(raw, TrendingShout.class);
            }

        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        return shout;
    }

    /**
     *
     * Obtiene el comentario
     */
    public static Comment getComment(String id) throws DataException, IOException {
        MessageBuilder request =
            UserApi.baseRequest()
                .appendResourceString(Integer.valueOf(R.string.shoutcomment_action_one))
                .appendString("?comment_id=")
                .appendString(id);

        // Nothing is caught here, so transport and parse errors reach the caller. A null body
        // yields a null comment through Gson.
        String raw = HttpApi.getString(request.toString());
        Comment comment = GsonProvider.getGson().fromJson(raw, Comment.class);

        return comment;
    }

    /**
     *
     * Obtiene los comentarios de un grito.
     * @param shoutId El identificador del grito.
     * @param page       El page de comentarios que quiere obtener
     * @return Los comentarios para el grito especificado.
     * @throws DataException si ocurre un error con el formato de los datos
     * @throws IOException   si ocurre un error en la comunicación
     */
    public static List<Comment> getComments(String shoutId, int page) throws DataException, IOException {

        MessageBuilder request =
            UserApi.baseRequest()
                .appendResourceString(Integer.valueOf(R.string.shoutcomment_action))
                .appendMsgpack()
                .appendString("?object_id=")
                .appendString(shoutId)
                .appendString("&page=")
                .appendInt(page);

        // Null means "no comments" in the JSON path. In the MessagePack path an empty array gives
        // an empty list instead, and only a null response gives null.
        List<Comment> comments = null;

        try {
            if (useMsgPack()) {
                Value results = HttpApi.getSignedValue(request.toString());
                if (results == null) {
                    return null;
                }
                comments = new ArrayList<Comment>();

                // If one element fails to parse, the catch below returns the comments already
                // added.
                for (Value value : results.asArrayValue()) {
                    String cJson = value.toString();
                    Comment comment = GsonProvider.getGson().fromJson(cJson, Comment.class);
                    comments.add(comment);
                }
            } else {
                String raw = HttpApi.getString(request.toString());
                Comment[] results = GsonProvider.getGson().fromJson(raw, Comment[].class);

                // An empty JSON array becomes null here.
                comments = results != null && results.length > 0 ? Arrays.asList(results) : null;
            }

        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        return comments;
    }

    /**
     * Obtiene las respuestas de un comentario de cualquier tipo
     * @param comment el comentario del cual se buscan los replies
     * @param page el page a buscar
     * @param size cantidad de respuestas a pedir
     * @return los replies. Da null si no hay ninguna respuesta
     * @throws IOException Si hubo un problema de conexión
     */
    public static List<Reply> getReplies(Comment comment, Integer page, Integer size) throws IOException {
        List<Reply> replies = null;

        // When getReply() is zero or less, no request is sent and null is returned.
        if (comment.getReply() <= 0) {
            return replies;
        }

        MessageBuilder request =
                UserApi.baseRequest()
                        .appendResourceString(Integer.valueOf(R.string.comment_replies_action))
                        .appendMsgpack()
                        .appendString("?comment_id=")
                        .appendString(comment.getId());

        // size and page are optional; a null value leaves that parameter out of the query.
        if (size != null) {
            request.appendString("&size=").appendInt(size);
        }
        if (page != null) {
            request.appendString("&page=").appendInt(page);
        }

        if (useMsgPack())  {
            // Uses the unsigned getValue, unlike the other MessagePack reads in this class. Its
            // transport errors propagate to the caller.
            Value result = HttpApi.getValue(request.toString());

            if (result != null) {
                replies = new ArrayList<Reply>();

                // Only element parsing is guarded. A failure keeps the replies parsed so far, and
                // an empty array gives an empty list.
                try {
                    for (Value reply : result.asArrayValue()) {
                        String rJson = reply.toString();
                        Reply parsedReply = GsonProvider.getGson().fromJson(rJson, Reply.class);
                        replies.add(parsedReply);
                    }
                } catch (Exception e) {
                    RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
                }
            }
        } else {
            // The JSON path has no catch, so transport and parse errors reach the caller. An empty
            // array gives null.
            String raw = HttpApi.getString(request.toString());
            Reply[] results = GsonProvider.getGson().fromJson(raw, Reply[].class);

            replies = results != null && results.length > 0 ? Arrays.asList(results) : null;
        }
        return replies;
    }

    /**
     *
     * Agrega un comentario a un grito.
     * @param body       El comentario a agregar.
     * @param shoutId    El identificador del grito.
     * @throws DataException si ocurre un error con el formato de los datos
     * @throws IOException   si ocurre un error en la comunicación
     */
    public static Comment addComment(String body, String shoutId) throws DataException, IOException, HttpException {

        RenlabexLog.infoIfEnabled(tag, "Agregar comentario a shout: " + shoutId);

        MessageBuilder request =
            UserApi.baseRequest()
                .appendResourceString(Integer.valueOf(R.string.commentshout_action));

        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + request.toString());

        Bundle payload = new Bundle();

        payload.putString("object_id", shoutId);

        // body must not be null. An empty body sends no "body" field at all.
        if (body.length() > 0) {
            // URLEncoder writes spaces as "+" and a literal plus as "%2B", so this replace only
            // rewrites spaces. For example, "a b+" becomes "a%20b%2B".
            payload.putString("body", URLEncoder.encode(body, "UTF-8").replace("+", "%20"));
        }

        // Unlike the boolean actions, errors here are not caught.
        String raw = HttpApi.postSigned(request.toString(), payload);
        Comment comment = GsonProvider.getGson().fromJson(raw, Comment.class);

        return comment;
    }

    /**
     * Si el reply que te da es null, te da un objeto de service reply con un mensaje explicativo
     * @param body el cuerpo del comentario que se quiere agregar como reply
     * @param slug el slug del comentario de la respuesta al cual se quiere hacerle un reply
     * @return una respuesta wrappeada. Trae el reply en Reply o el error en ServiceResponse
     * @throws DataException si ocurre un error con la codificación del texto
     * @throws IOException si ocurre un error con el envío
     */
    public static ReplyResponseWrapper addReply(String body, String slug) throws DataException, IOException, HttpException {

        RenlabexLog.infoIfEnabled(tag, "Agregar respuesta a comentario: " + slug);

        MessageBuilder request =
                UserApi.baseRequest()
                        .appendResourceString(Integer.valueOf(R.string.replycommentshout_action));

        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + request.toString());

        Bundle payload = new Bundle();
        payload.putString("parent_comment", slug);
        // Same body rule and encoding as addComment.
        if (body.length() > 0) {
            payload.putString("body", URLEncoder.encode(body, "UTF-8").replace("+", "%20"));
        }

        ReplyResponseWrapper wrappedAnswer = new ReplyResponseWrapper();
        String raw = HttpApi.postSigned(request.toString(), payload);
        Reply reply = GsonProvider.getGson().fromJson(raw, Reply.class);
        // If the payload parses as a Reply without a body, or not at all, the reply is cleared and
        // the same raw text is read again as a ServiceResponse. At most one of the two is
        // therefore set.
        wrappedAnswer.setReply(reply);
        if (reply == null || reply.getBody() == null) {
            wrappedAnswer.setReply(null);
            wrappedAnswer.setResponse(GsonProvider.getGson().fromJson(raw, ServiceResponse.class));
        }

        return wrappedAnswer;
    }

    /**
     * Hace un reshout del grito.
     * @param id el id del grito
     * @return Si se hizo el reshout
     * @throws DataException
     * @throws IOException
     */
    public static Boolean reshout(String id) throws DataException, IOException {
        // Sent as a signed GET, not a POST as favorites are. Success is the body code "200", and
        // any caught failure gives false.
        RenlabexLog.infoIfEnabled(tag, "Hacemos un reshout del " + id);

        ServiceResponse response = null;
        MessageBuilder request =
            UserApi.baseRequest()
                .appendResourceString(Integer.valueOf(R.string.reshout_action))
                .appendString(id);

        try {
            RenlabexLog.infoIfEnabled(tag, "Llamada a: " + request.toString());

            String raw = HttpApi.getSignedString(request.toString());
            response = GsonProvider.getGson().fromJson(raw, ServiceResponse.class);

            RenlabexLog.infoIfEnabled(tag, "Reshout response: " + response);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        if (response != null && response.getCode().equals("200")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Le da like a un grito.
     *
     * @return Si se pudo dar el like.
     * @throws DataException
     * @throws IOException
     */
    public static Boolean likeShout(String id) throws DataException, IOException {
        // Same contract as reshout: a signed GET, true only when the body code is "200".
        RenlabexLog.infoIfEnabled(tag, "Hacemos like de " + id);

        ServiceResponse response = null;
        MessageBuilder request =
            UserApi.baseRequest()
                .appendResourceString(Integer.valueOf(R.string.likeshout_action))
                .appendString(id);

        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + request.toString());

        try {
            String raw = HttpApi.getSignedString(request.toString());
            response = GsonProvider.getGson().fromJson(raw, ServiceResponse.class);

            RenlabexLog.infoIfEnabled(tag, "Like response: " + response);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        if (response != null && response.getCode().equals("200")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Le otorga un like al comentario de una respuesta
     *
     * @param parentId  El id del comentario padre
     * @param commentId El id del comentario de la respuesta en cuestión
     * @return Un objeto Service Response con el error en caso de que lo haya.
     * @throws DataException si ocurre un error con el formato del mensaje
     * @throws IOException   si ocurre algún error de conexión
     */
    public static ServiceResponse likeReply(String parentId, String commentId) throws DataException, IOException {
        RenlabexLog.infoIfEnabled(tag, "Hacemos like de la respuesta " + commentId);

        // Returns null on any failure. Otherwise it returns the parsed response whatever its code,
        // so callers must check the code.
        ServiceResponse response = null;
        MessageBuilder request =
                UserApi.baseRequest()
                        .appendResourceString(Integer.valueOf(R.string.like_reply_action));

        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + request.toString());
        Bundle payload = new Bundle();
        // Both ids travel in the POST payload, not in the URL.
        payload.putString("parent", parentId);
        payload.putString("comment_id", commentId);
        try {
            String raw = HttpApi.postSigned(request.toString(), payload);
            response = GsonProvider.getGson().fromJson(raw, ServiceResponse.class);

            RenlabexLog.infoIfEnabled(tag, "Like comment response: " + response);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        return response;
    }

    /**
     * Le otorga un dislike al comentario de una respuesta
     *
     * @param parentId  El id del comentario padre
     * @param commentId El id del comentario de la respuesta en cuestión
     * @return Un objeto Service Response con el error en caso de que lo haya.
     * @throws DataException si ocurre un error con el formato del mensaje
     * @throws IOException   si ocurre algún error de conexión
     */
    public static ServiceResponse dislikeReply(String parentId, String commentId)
            throws DataException, IOException {

        RenlabexLog.infoIfEnabled(tag, "Hacemos dislike de la respuesta " + commentId);

        // Same contract as likeReply, against the dislike resource.
        ServiceResponse response = null;
        MessageBuilder request =
                UserApi.baseRequest()
                        .appendResourceString(Integer.valueOf(R.string.dislike_reply_action));

        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + request.toString());
        Bundle payload = new Bundle();
        payload.putString("parent", parentId);
        payload.putString("comment_id", commentId);
        try {
            String raw = HttpApi.postSigned(request.toString(), payload);
            response = GsonProvider.getGson().fromJson(raw, ServiceResponse.class);

            RenlabexLog.infoIfEnabled(tag, "Dislike comment response: " + response);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        return response;
    }

    /**
     * Le otorga un like al comentario de un grito
     *
     * @param commentId El id del comentario en cuestión
     * @return Un objeto Service Response con el error en caso de que lo haya.
     * @throws DataException si ocurre un error con el formato del mensaje
     * @throws IOException   si ocurre algún error de conexión
     */
    public static ServiceResponse likeComment(String commentId)
            throws DataException, IOException {

        RenlabexLog.infoIfEnabled(tag, "Hacemos like del comentario " + commentId);

        // Same contract as likeReply, but only comment_id is sent.
        ServiceResponse response = null;
        MessageBuilder request =
                UserApi.baseRequest()
                        .appendResourceString(Integer.valueOf(R.string.like_comment_action));

        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + request.toString());
        Bundle payload = new Bundle();
        payload.putString("comment_id", commentId);
        try {
            String raw = HttpApi.postSigned(request.toString(), payload);
            response = GsonProvider.getGson().fromJson(raw, ServiceResponse.class);

            RenlabexLog.infoIfEnabled(tag, "Like comment response: " + response);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        return response;
    }

    /**
     * Le pone un dislike al comentario de un grito
     *
     * @param commentId El id del comentario en cuestión
     * @return Un objeto Service Response con el error en caso de que lo haya.
     * @throws DataException si ocurre un error con el formato del mensaje
     * @throws IOException   si ocurre algún error de conexión
     */
    public static ServiceResponse dislikeComment(String commentId) throws DataException, IOException {

        RenlabexLog.infoIfEnabled(tag, "Hacemos dislike del comentario " + commentId);

        // Same contract as likeComment, against the dislike resource.
        ServiceResponse response = null;
        MessageBuilder request = UserApi.baseRequest()
                .appendResourceString(Integer.valueOf(R.string.dislike_comment_action));

        RenlabexLog.infoIfEnabled(tag, "Llamada a: " + request.toString());
        Bundle payload = new Bundle();
        payload.putString("comment_id", commentId);
        try {
            String raw = HttpApi.postSigned(request.toString(), payload);
            response = GsonProvider.getGson().fromJson(raw, ServiceResponse.class);

            RenlabexLog.infoIfEnabled(tag, "Dislike comment response: " + response);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
        }

        return response;
    }

}
