/*
 * Keeps the records in plain linked maps and lists and builds the nested maps that StubServer
 * serializes. Every numeric id and uploaded file name comes from the one counter next(), so ids of
 * all kinds rise together in creation order. addShout and addComment store a record, then add the
 * feed event or reply link and call notify, which drops notes to nobody or to the acting user.
 * notifyMentions then notifies each mentioned user once. map() leaves out pairs whose value is
 * null, so optional fields are absent from responses. Deleted shouts stay stored and are only
 * flagged, and shout() and shoutCount skip them.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the community server's database: the in-memory data of stubserver.StubServer
 * (users, shouts, feed events, comments and replies, notifications, uploads, OAuth tokens), and
 * the response shapes the app's callers parse (Gson field names of v1.db.dto, NotificationParser).
 * Everything here is made by earlier calls; nothing is preset.
 */
public class Store {
    static final String BASE = "http://api.community.example:80/";
    static final String SHOUT_SITE = "http://shouts.example/";
    // attachment "type" values, as v1.types.AttachmentType.getValue() reads them
    static final String PICTURE = "image", VIDEO = "video", LINK = "link";
    private static final Pattern MENTION = Pattern.compile("@(\\w+)");
    // the characters the app's LinkedNamesTextView takes into a hashtag (accented vowels and ñ too)
    private static final Pattern HASHTAG = Pattern.compile("#([a-zA-Z\u00e1\u00e9\u00ed\u00f3\u00fa\u00c1\u00c9\u00cd\u00d3\u00da\u00d1\u00f10-9_-]+)");

    static class User {
        int id;
        String nick, name, lastName, email, fbToken, birthday, gender, country;
        final Set<Integer> following = new LinkedHashSet<>(), followers = new LinkedHashSet<>();
        final Set<String> devices = new LinkedHashSet<>();
        final Map<String, Object> notificationConfig = new LinkedHashMap<>();
    }

    static class Shout {
        int id;
        User owner;
        String body;
        Map<String, Object> attachment;
        long time;
        boolean deleted;
        final Set<Integer> likes = new LinkedHashSet<>(), favorites = new LinkedHashSet<>(), reshouts = new LinkedHashSet<>();
    }

    /** One news feed entry: a shout as written (by == null) or as reshouted by a user. */
    static class Event {
        int id;
        Shout shout;
        User by;
        long time;

        User actor() {
            return by != null ? by : shout.owner;
        }
    }

    /** A comment on a shout, or a reply when parent is set. votes: user id to +1 or -1. */
    static class Comment {
        int id;
        Shout shout;
        Comment parent;
        User owner;
        String body;
        long time;
        final Map<Integer, Integer> votes = new HashMap<>();
        final List<Comment> replies = new ArrayList<>();
    }

    static class Note {
        int id;
        User to, from;
        String action, type;
        Map<String, Object> object;
        long time;
        boolean viewed;
    }

    static class Token {
        String token, secret, callback, verifier;
        User user;
    }

    int seq = 1;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Shout> shouts = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final List<Note> notes = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Map<String, Object>> links = new HashMap<>();
    /** Reports of shouts: shout and user ids, reason (the 1-based key of complaints_reasons), body. */
    public final List<Map<String, Object>> complaints = new ArrayList<>();
    final Map<String, Token> requestTokens = new HashMap<>(), accessTokens = new HashMap<>();

    int next() {
        return seq++;
    }

    User userByRef(String ref) {
        if (ref == null) {
            return null;
        }
        ref = ref.startsWith("@") ? ref.substring(1) : ref;
        if (ref.matches("\\d+")) {
            return users.get(Integer.valueOf(ref));
        }
        for (User u : users.values()) {
            if (u.nick.equalsIgnoreCase(ref)) {
                return u;
            }
        }
        return null;
    }

    User userByFacebookToken(String token) {
        for (User u : users.values()) {
            if (u.fbToken != null && u.fbToken.equals(token)) {
                return u;
            }
        }
        return null;
    }

    Shout shout(String id) {
        Shout s = id != null && id.matches("\\d+") ? shouts.get(Integer.valueOf(id)) : null;
        return s == null || s.deleted ? null : s;
    }

    /** By its id, or by the "<shout id>.<comment id>" key notifications name it with. */
    Comment comment(String id) {
        id = id == null ? null : id.substring(id.lastIndexOf('.') + 1);
        return id != null && id.matches("\\d+") ? comments.get(Integer.valueOf(id)) : null;
    }

    int shoutCount(User u) {
        int n = 0;
        for (Shout s : shouts.values()) {
            if (s.owner == u && !s.deleted) {
                n++;
            }
        }
        return n;
    }

    // ---- actions that make notifications ----

    void notify(User to, User from, String action, String type, Map<String, Object> object) {
        if (to == null || to == from) {
            return;
        }
        Note n = new Note();
        n.id = next();
        n.to = to;
        n.from = from;
        n.action = action;
        n.type = type;
        n.object = object;
        n.time = System.currentTimeMillis();
        notes.add(n);
    }

    /** Mentions in a shout give "new-shout"; in a comment or reply "new-mention" on the comment. */
    void notifyMentions(String text, User from, Shout shout, Comment comment) {
        Set<User> done = new LinkedHashSet<>();
        Matcher m = MENTION.matcher(text == null ? "" : text);
        while (m.find()) {
            User u = userByRef(m.group(1));
            if (u != null && done.add(u)) {
                if (comment == null) {
                    notify(u, from, "new-shout", "shout", shoutJson(shout, null, u));
                } else {
                    notify(u, from, "new-mention", "comment-shout", commentObject(comment, u));
                }
            }
        }
    }

    Shout addShout(User owner, String body, Map<String, Object> attachment) {
        Shout s = new Shout();
        s.id = next();
        s.owner = owner;
        s.body = body;
        s.attachment = attachment;
        s.time = System.currentTimeMillis();
        shouts.put(s.id, s);
        addEvent(s, null);
        notifyMentions(body, owner, s, null);
        return s;
    }

    void addEvent(Shout s, User by) {
        Event e = new Event();
        e.id = next();
        e.shout = s;
        e.by = by;
        e.time = System.currentTimeMillis();
        events.add(e);
    }

    Comment addComment(User owner, Shout shout, Comment parent, String body) {
        Comment c = new Comment();
        c.id = next();
        c.shout = shout;
        c.parent = parent;
        c.owner = owner;
        c.body = body;
        c.time = System.currentTimeMillis();
        comments.put(c.id, c);
        if (parent == null) {
            notify(shout.owner, owner, "shout-new-reply", "shout", shoutJson(shout, null, shout.owner));
        } else {
            parent.replies.add(c);
            notify(parent.owner, owner, "comment-new-reply", "comment-shout", commentObject(c, parent.owner));
        }
        notifyMentions(body, owner, shout, c);
        return c;
    }

    // ---- response shapes ----

    static String iso(long time) {
        return format("yyyy-MM-dd'T'HH:mm:ssZ", time);
    }

    static String plainTime(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    static Map<String, Object> avatar(User u) {
        String url = BASE + "avatars/" + u.id + ".png";
        return map("id", u.id, "big", url, "medium", url, "small", url, "tiny", url);
    }

    static Map<String, Object> owner(User u) {
        return u == null ? null : map("id", u.id, "nick", u.nick, "name", u.name, "last_name", u.lastName, "avatar", avatar(u));
    }

    Map<String, Object> stats(User u) {
        return map("id", u.id, "followers", u.followers.size(), "followings", u.following.size(), "shouts", shoutCount(u));
    }

    /** The range grows with the shouts a user has written. */
    Map<String, Object> range(User u) {
        int n = shoutCount(u);
        return n < 10 ? map("id", 1, "name", "Novato") : n < 50 ? map("id", 2, "name", "Gritón") : map("id", 3, "name", "Megáfono");
    }

    Map<String, Object> userInfo(User u, User viewer) {
        Map<String, Object> m = owner(u);
        m.put("range", range(u));
        m.put("userStats", stats(u));
        m.put("following", viewer != null && viewer.following.contains(u.id));
        return m;
    }

    List<Object> userList(Collection<User> list, User viewer) {
        List<Object> res = new ArrayList<>();
        for (User u : list) {
            res.add(userInfo(u, viewer));
        }
        return res;
    }

    int replyCount(Shout s) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.shout == s && c.parent == null) {
                n++;
            }
        }
        return n;
    }

    Map<String, Object> shoutJson(Shout s, User reshouter, User viewer) {
        Integer v = viewer == null ? null : viewer.id;
        return map("id", String.valueOf(s.id), "owner", owner(s.owner), "reshouter", owner(reshouter),
                "created", iso(s.time), "attachment", s.attachment, "body", s.body, "privacy", 0,
                "replies", replyCount(s), "forwards", s.reshouts.size(), "favorites", s.favorites.size(),
                "likes", s.likes.size(), "hasReshout", s.reshouts.contains(v), "hasFavorite", s.favorites.contains(v),
                "hasLike", s.likes.contains(v), "hasFollow", viewer != null && viewer.following.contains(s.owner.id),
                "canComment", true, "canonical", SHOUT_SITE + s.owner.nick + "/" + s.id, "deleted", s.deleted);
    }

    List<Object> shoutList(List<Shout> list, User viewer) {
        List<Object> res = new ArrayList<>();
        for (Shout s : list) {
            res.add(shoutJson(s, null, viewer));
        }
        return res;
    }

    Map<String, Object> commentJson(Comment c) {
        int likes = 0, unlikes = 0;
        for (int vote : c.votes.values()) {
            if (vote > 0) {
                likes++;
            } else {
                unlikes++;
            }
        }
        Map<String, Object> m = map("id", String.valueOf(c.id), "body", c.body, "owner", owner(c.owner),
                "created", plainTime(c.time), "likes", likes, "unlikes", unlikes);
        if (c.parent == null) {
            m.put("reply", c.replies.size());
        } else {
            m.put("comment", map("id", String.valueOf(c.parent.id)));
        }
        return m;
    }

    /**
     * The "object" of a comment-shout notification: the key "<shout id>.<comment id>" of the comment
     * (of the replied one, for a reply), the comment text and the shout.
     */
    Map<String, Object> commentObject(Comment c, User viewer) {
        Comment shown = c.parent != null ? c.parent : c;
        return map("id", c.shout.id + "." + shown.id, "body", c.body, "parent", shoutJson(c.shout, null, viewer));
    }

    /** created in epoch seconds, as the notification rows (AbsNotificationsAdapterDelegate) read it. */
    Map<String, Object> noteJson(Note n) {
        return map("id", String.valueOf(n.id), "action", n.action, "type", n.type, "viewed", n.viewed,
                "who", n.from.nick, "created", String.valueOf(n.time / 1000), "owner", userInfo(n.from, n.to), "object", n.object);
    }

    /** Hashtags of live shouts, most used first. */
    List<Object> trendingTopics() {
        final Map<String, Integer> count = new LinkedHashMap<>();
        for (Shout s : shouts.values()) {
            Matcher m = HASHTAG.matcher(s.deleted || s.body == null ? "" : s.body);
            while (m.find()) {
                String tag = "#" + m.group(1).toLowerCase(Locale.ROOT);
                count.put(tag, count.containsKey(tag) ? count.get(tag) + 1 : 1);
            }
        }
        List<String> tags = new ArrayList<>(count.keySet());
        tags.sort((a, b) -> count.get(b) - count.get(a));
        return new ArrayList<Object>(tags.subList(0, Math.min(10, tags.size())));
    }
}
