// Stand-in for the dating server, which cannot be had: part of the small in-memory server in
// stubs/ that answers the app's ApiClient calls on this machine, and GifHelper's Giphy lookup
// (/v1/gifs/{id}) for the GIF ids of the seed. Not the real services.
package stubserver;

import app.api.Endpoint;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import stubserver.Model.Buzz;
import stubserver.Model.Comment;
import stubserver.Model.Gift;
import stubserver.Model.Match;
import stubserver.Model.Message;
import stubserver.Model.Pending;
import stubserver.Model.Photo;
import stubserver.Model.Place;
import stubserver.Model.SentGift;
import stubserver.Model.Service;
import stubserver.Model.User;
import stubserver.Model.Visit;
import stubserver.Model.Wish;

/**
 * The server's work: accounts and sessions, profiles, search, likes, favourites, guests, chat,
 * gifts and points, paid services, photos, places, want-date votes and matches, wishes and the
 * long poll. One lock guards all state; a long poll waits on it.
 */
final class DatingService {

    static final int NO_SESSION = 1;
    static final int WRONG_FB_DATA = 3;
    static final int REG_NO_GENDER = 4;
    static final int REG_NO_BIRTHDAY = 5;
    static final int SERVICE_NOT_PAID = 6;
    static final int CAPTCHA_NEED = 7;
    /** Plain errors: the app only shows their message. */
    static final int FAILED = 100;

    /** Gender codes on the wire. */
    static final int MALE = 1;
    static final int FEMALE = 2;

    /** More messages than this within a minute ask for the captcha. */
    private static final int SENDS_PER_MINUTE = 20;

    private final long pollHoldMs;
    final Object lock = new Object();
    private boolean closed;
    private String base;
    private long nextId = 10_000;

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, byte[][]> files = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Match> matches = new ArrayList<>();
    private final List<Buzz> buzz = new ArrayList<>();
    private final List<Wish> wishes = new ArrayList<>();
    private final List<Pending> pendings = new ArrayList<>();
    private final Map<Long, Gift> gifts = new LinkedHashMap<>();
    /** Giphy's part: each GIF id of the seed and the file of the GIF drawn for it. */
    private final Map<String, String> giphy = new HashMap<>();
    private final List<Service> services = new ArrayList<>();
    private final List<Map<String, Object>> pointProducts = new ArrayList<>();
    private final List<Map<String, Object>> premium = new ArrayList<>();
    private final List<Place> countries = new ArrayList<>();
    private final List<Place> states = new ArrayList<>();
    private final List<Place> cities = new ArrayList<>();
    private final List<Map<String, Object>> profileFields = new ArrayList<>();
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final List<String> reports = new ArrayList<>();
    /** Device registrations (push token, install referrer), as the form sent them. */
    final List<Map<String, String>> devices = new ArrayList<>();
    private String productsVersion = "1";
    private String servicesVersion = "1";

    DatingService(long pollHoldMs) {
        this.pollHoldMs = pollHoldMs;
    }

    // ---------------------------------------------------------------- seed

    void load(String seedText, String baseUrl) {
        base = baseUrl;
        final Map<String, Object> seed = Json.obj(Json.parse(seedText));
        for (Object c : Json.arr(seed.get("countries"))) {
            final Place country = place(Json.obj(c), 0, countries);
            for (Object s : Json.arr(Json.obj(c).get("states"))) {
                final Place state = place(Json.obj(s), country.id, states);
                for (Object city : Json.arr(Json.obj(s).get("cities"))) {
                    place(Json.obj(city), state.id, cities);
                }
            }
        }
        for (Object o : Json.arr(seed.get("users"))) {
            final Map<String, Object> m = Json.obj(o);
            final User u = new User();
            u.id = Json.num(m, "id", 0);
            u.login = Json.str(m, "login");
            u.password = Json.str(m, "password");
            u.fbToken = Json.str(m, "fb");
            u.name = Json.str(m, "name");
            u.gender = "male".equals(Json.str(m, "gender")) ? MALE : FEMALE;
            u.birthday = parseDay(Json.str(m, "birthday"));
            u.height = (int) Json.num(m, "height", 0);
            u.status = String.valueOf(m.getOrDefault("status", ""));
            u.fields.putAll(Json.obj(m.get("fields")));
            u.online = Boolean.TRUE.equals(m.get("online"));
            u.points = (int) Json.num(m, "points", 0);
            u.unregistered = Boolean.FALSE.equals(m.get("registered"));
            u.trial = Boolean.TRUE.equals(m.get("trial"));
            u.registered = new Date(System.currentTimeMillis() - 86_400_000L * (10 - u.id));
            setCity(u, Json.num(m, "city", 0));
            users.put(u.id, u);
            addBuzz("buzzReg", u, u.registered).gotoLink = Json.str(m, "gotoLink");
            for (int i = 0; i < Json.num(m, "photos", 0); i++) {
                final Photo p = addPhoto(u, picture(u.id * 7 + i), "image/png");
                p.date = new Date(u.registered.getTime() + 3_600_000L * (i + 1));
                buzz.get(buzz.size() - 1).date = p.date;
            }
        }
        for (Object o : Json.arr(seed.get("likes"))) {
            users.get(((Number) Json.arr(o).get(0)).longValue()).likes.add(((Number) Json.arr(o).get(1)).longValue());
        }
        for (Object o : Json.arr(seed.get("favourites"))) {
            users.get(((Number) Json.arr(o).get(0)).longValue()).favourites.add(((Number) Json.arr(o).get(1)).longValue());
        }
        for (Object o : Json.arr(seed.get("gifts"))) {
            final Map<String, Object> m = Json.obj(o);
            final Gift g = new Gift();
            g.id = Json.num(m, "id", 0);
            g.name = Json.str(m, "name");
            g.price = (int) Json.num(m, "price", 0);
            g.fileId = store(picture(100 + g.id), "image/png");
            gifts.put(g.id, g);
        }
        for (Object o : Json.arr(seed.get("gifs"))) {
            giphy.put(String.valueOf(o), store(picture(200 + giphy.size(), "gif"), "image/gif"));
        }
        for (Object o : Json.arr(seed.get("services"))) {
            final Map<String, Object> m = Json.obj(o);
            final Service s = new Service();
            s.id = Json.num(m, "id", 0);
            s.key = Json.str(m, "key");
            s.name = Json.str(m, "name");
            s.price = (int) Json.num(m, "price", 0);
            s.days = (int) Json.num(m, "days", 0);
            services.add(s);
        }
        for (Object o : Json.arr(seed.get("profileFields"))) {
            profileFields.add(Json.obj(o));
        }
        settings.putAll(Json.obj(seed.get("settings")));
        for (Object o : Json.arr(seed.get("pointProducts"))) {
            pointProducts.add(Json.obj(o));
        }
        for (Object o : Json.arr(seed.get("premium"))) {
            premium.add(Json.obj(o));
        }
        final Map<String, Object> versions = Json.obj(seed.get("versions"));
        productsVersion = String.valueOf(versions.getOrDefault("products", "1"));
        servicesVersion = String.valueOf(versions.getOrDefault("services", "1"));
    }

    private static Place place(Map<String, Object> m, long parent, List<Place> into) {
        final Place p = new Place();
        p.id = Json.num(m, "id", 0);
        p.parentId = parent;
        p.name = Json.str(m, "name");
        p.lat = m.get("lat") instanceof Number ? ((Number) m.get("lat")).doubleValue() : 0;
        p.lon = m.get("lon") instanceof Number ? ((Number) m.get("lon")).doubleValue() : 0;
        into.add(p);
        return p;
    }

    /** A small picture of one colour, standing for a photo. */
    private static byte[] picture(long seed) {
        return picture(seed, "png");
    }

    /** The same picture in the format ("png", or "gif" for a Giphy GIF). */
    private static byte[] picture(long seed, String format) {
        final BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        final Color color = Color.getHSBColor((seed * 0.137f) % 1f, 0.45f, 0.9f);
        final java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 96, 96);
        g.setColor(color.darker());
        g.fillOval(28, 14, 40, 40);
        g.fillRect(18, 60, 60, 36);
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- plumbing

    byte[][] file(String id) {
        synchronized (lock) {
            return files.get(id);
        }
    }

    void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }

    private String store(byte[] data, String type) {
        final String id = Long.toString(++nextId);
        files.put(id, new byte[][] {type.getBytes(StandardCharsets.UTF_8), data});
        return id;
    }

    private String fileUrl(String fileId) {
        return fileId == null ? null : base + "/files/" + fileId;
    }

    private static Date parseDay(String text) {
        try {
            return text == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Node ok() {
        return Node.of();
    }

    private static Node fail(String message) {
        return Node.error(FAILED, message);
    }

    /** The reply to a call to the path, or null for a path that is no endpoint. */
    Node handle(String path, StubServer.Call call) {
        Endpoint endpoint = null;
        for (Endpoint e : Endpoint.values()) {
            if (e.getPath().equals(path)) {
                endpoint = e;
            }
        }
        if (path.startsWith("/v1/gifs/")) {
            return gif(path.substring(9));
        }
        if (endpoint == null) {
            return null;
        }
        if (endpoint == Endpoint.LONG_POLL_URL) {
            return poll(call);
        }
        synchronized (lock) {
            final User me = call.session == null ? null : users.get(sessions.get(call.session));
            switch (endpoint) {
                case REGISTRATION_URL: return register(call);
                case LOGIN_URL: return login(call);
                case LOGIN_FB_URL: return loginFacebook(call);
                case RESTORE_PASSW_URL: return restorePassword(call);
                case LOGIN_PHOTOS_URL: return loginPhotos();
                case LOC_COUNTRIES_URL: return places(countries, 0);
                case LOC_STATES_URL: return places(states, call.longParam("countryId", 0));
                case LOC_CITIES_URL: return places(cities, call.longParam("regionId", 0));
                case LOC_AUTOCOMPLETE_URL: return autocomplete(call.param("query"));
                case C2DM_INSTALL_URL: devices.add(new HashMap<>(call.params));
                    return ok();
                default:
            }
            if (me == null) {
                return Node.error(NO_SESSION, "Please log in");
            }
            return handle(endpoint, call, me);
        }
    }

    private Node handle(Endpoint endpoint, StubServer.Call call, User me) {
        switch (endpoint) {
            case LOGOUT_URL:
                sessions.remove(call.session);
                me.online = sessions.containsValue(me.id);
                lock.notifyAll();
                return ok();
            case REMOVE_ACCOUNT_URL: return removeAccount(me);
            case OWN_PROFILE_URL: return profileReply(me, me);
            case SAVE_PROFILE_URL: return saveProfile(call, me);
            case PROFILE_URL: return viewProfile(call, me);
            case SEARCH_URL: return search(call, me);
            case FLIRTBUZZ_URL: return feed(call, me);
            case LOOK_AT_ME_URL: return lookAtMe(call, me);
            case LIKE_URL: return like(call.longParam("userId", 0), me, true);
            case UNLIKE_URL: return like(call.longParam("userId", 0), me, false);
            case FAVOURITES_ADD_URL: return favourite(call.longParam("userId", 0), me, true);
            case FAVOURITES_DEL_URL: return favourite(call.longParam("userId", 0), me, false);
            case FAVOURITES_URL: return userPage(call, me, usersOf(me.favourites));
            case FAVOURITES_WHO_ME: me.favsMeNew = 0;
                return userPage(call, me, who(me, u -> u.favourites));
            case LIKERS_URL: me.likersNew = 0;
                return userPage(call, me, who(me, u -> u.likes));
            case GUESTS_URL: return guests(call, me);
            case WANT_DATE_LIST_URL: return wantDateList(me);
            case WANT_DATE_VOTE_URL: return vote(call, me);
            case WANT_DATE_LIKES_URL: return wantDateLikes(call, me);
            case WANT_DATE_MATCHES_URL: return wantDateMatches(call, me);
            case OPEN_MATCH_URL: return openMatch(call, me);
            case REPORT_URL:
                reports.add(me.id + " reports " + call.param("userId") + ": " + call.param("cause"));
                return ok();
            case BLOCK_URL: me.blocked.add(call.longParam("userId", 0));
                return ok();
            case UNBLOCK_URL: me.blocked.remove(call.longParam("userId", 0));
                return ok();
            case ADD_WISH_URL: return addWish(call, me);
            case REMOVE_WISH_URL: return removeWish(me);
            case JOIN_WISH_URL: return joinWish(call, me);
            case WISHES_AROUND_URL: return wishesAround(me);
            case NEW_WISH_AROUND_PUSHES_URL: me.wishPushesDisabled = call.boolParam("disabled");
                return ok();
            case CHAT_CONTACTS_URL: return contacts(call, me);
            case CHAT_MESSAGES_URL: return chatMessages(call, me);
            case CHAT_SEND_URL: return sendMessage(call, me, null);
            case ATTACH_PHOTO: return sendMessage(call, me, "photo");
            case CHAT_SEND_AUDIO_URL: return sendMessage(call, me, "audio");
            case CHAT_SEND_VIDEO_URL: return sendMessage(call, me, "video");
            case CHAT_READED_URL: return markRead(call.longParam("contactId", 0), me);
            case CHAT_CHECK_READ: return checkRead(call.longParam("contactId", 0), me);
            case CHAT_DELETE_CONTACT_URL:
                me.chatClearedAt.put(call.longParam("contactId", 0), nextId);
                return ok();
            case RECAPTCHA_CHAT_URL: return recaptcha(call, me);
            case BALANCE_URL: return balance(me);
            case GIFTS_URL: return giftCatalogue(call);
            case USER_GIFTS_URL: return userGifts(call, me);
            case ORDER_GIFT_URL: return orderGift(call, me);
            case PAYMENT_ORDER_SERVICE_URL: return orderService(call, me);
            case PAYMENT_SERVICE_PRICES_URL: return servicePrices();
            case POINTS_PRICE_URL:
            case GIVE_POINTS_PRICE_URL: return pointPrices();
            case ADD_POINTS_PURCHASED_V3_URL: return addPurchasedPoints(call, me);
            case UPLOAD_PHOTO: return uploadPhoto(call, me);
            case REMOVE_PHOTO: return removePhoto(call, me);
            case PHOTO_COMMENTS_URL: return photoComments(call, me);
            case ADD_PHOTO_COMMENT_URL: return addComment(call, me);
            case REMOVE_PHOTO_COMMENT_URL: return removeComment(call, me);
            case LOC_UPDATE_URL: return updateLocation(call, me);
            case APP_PAUSE_URL: me.online = false;
                return ok();
            case APP_RESUME_URL: me.online = true;
                return ok();
            default:
                // Push registration, offer counts, dialog and notification confirmations: noted
                // nowhere, since the stand-in sends no pushes, dialogs or offers.
                return ok();
        }
    }

    // ---------------------------------------------------------------- accounts

    private Node register(StubServer.Call call) {
        final String login = call.param("login");
        final String password = call.param("password");
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            return fail("Login and password are needed");
        }
        if (byLogin(login) != null) {
            return fail("The login " + login + " is taken");
        }
        final User u = newUser(call);
        if (u.gender == 0) {
            return Node.error(REG_NO_GENDER, "Choose your gender");
        }
        if (u.birthday == null) {
            return Node.error(REG_NO_BIRTHDAY, "Enter your birthday");
        }
        u.login = login;
        u.password = password;
        return startSession(call, addUser(u));
    }

    private User newUser(StubServer.Call call) {
        final User u = new User();
        u.name = call.param("name");
        u.email = call.param("email");
        u.gender = genderCode(call.param("gender"));
        u.birthday = parseDay(call.param("birthday"));
        if (u.name == null || u.name.isEmpty()) {
            u.name = call.param("login") != null ? call.param("login") : "New user";
        }
        setCity(u, call.longParam("cityId", cities.isEmpty() ? 0 : cities.get(0).id));
        return u;
    }

    private User addUser(User u) {
        u.id = ++nextId;
        users.put(u.id, u);
        addBuzz("buzzReg", u, u.registered);
        return u;
    }

    private static int genderCode(String value) {
        if (value == null) {
            return 0;
        }
        switch (value.toLowerCase(Locale.US)) {
            case "1": case "male": case "m": return MALE;
            case "2": case "female": case "f": return FEMALE;
            default: return 0;
        }
    }

    private User byLogin(String login) {
        for (User u : users.values()) {
            if (login != null && (login.equalsIgnoreCase(u.login) || login.equalsIgnoreCase(u.email))) {
                return u;
            }
        }
        return null;
    }

    private Node login(StubServer.Call call) {
        final User u = byLogin(call.param("login"));
        if (u == null || !u.password.equals(call.param("password"))) {
            return fail("Wrong login or password");
        }
        return startSession(call, u);
    }

    private Node loginFacebook(StubServer.Call call) {
        final String token = call.param("fbToken");
        if (token == null || token.isEmpty()) {
            return Node.error(WRONG_FB_DATA, "Facebook did not confirm the login");
        }
        for (User u : users.values()) {
            if (token.equals(u.fbToken)) {
                return startSession(call, u);
            }
        }
        // No account for this Facebook login: one is made once gender and birthday are known.
        final User u = newUser(call);
        if (u.gender == 0) {
            return Node.error(REG_NO_GENDER, "No account for this Facebook login: choose your gender");
        }
        if (u.birthday == null) {
            return Node.error(REG_NO_BIRTHDAY, "No account for this Facebook login: enter your birthday");
        }
        u.fbToken = token;
        return startSession(call, addUser(u));
    }

    private Node startSession(StubServer.Call call, User u) {
        final String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        call.newSession = token;
        u.online = true;
        return sessionReply(u, token);
    }

    private Node restorePassword(StubServer.Call call) {
        final String login = call.param("login") != null ? call.param("login") : call.param("email");
        if (byLogin(login) == null) {
            return fail("No account with the login " + login);
        }
        return ok().attr("message", "A new password was sent to the account's e-mail");
    }

    private Node removeAccount(User me) {
        users.remove(me.id);
        sessions.values().removeIf(id -> id == me.id);
        messages.removeIf(m -> m.fromId == me.id || m.toId == me.id);
        matches.removeIf(m -> m.a == me.id || m.b == me.id);
        buzz.removeIf(b -> b.userId == me.id);
        wishes.removeIf(w -> w.userId == me.id);
        for (User u : users.values()) {
            u.likes.remove(me.id);
            u.favourites.remove(me.id);
            u.votes.remove(me.id);
            u.guests.removeIf(v -> v.userId == me.id);
            u.gifts.removeIf(g -> g.fromId == me.id);
        }
        lock.notifyAll();
        return ok();
    }

    // ---------------------------------------------------------------- profiles and lists

    private Node saveProfile(StubServer.Call call, User me) {
        if (call.param("name") != null) {
            me.name = call.param("name");
        }
        if (call.param("birthday") != null) {
            final Date birthday = parseDay(call.param("birthday"));
            if (birthday == null) {
                return fail("The birthday is not a date");
            }
            me.birthday = birthday;
        }
        if (call.param("height") != null) {
            me.height = call.intParam("height", me.height);
        }
        if (call.param("statusText") != null && !call.param("statusText").equals(me.status)) {
            me.status = call.param("statusText");
            addBuzz("buzzChangeStatus", me, new Date()).status = me.status;
        }
        if (call.param("extendedProfile") != null) {
            saveFields(Json.obj(Json.parse(call.param("extendedProfile"))), me);
        }
        if (call.param("defaultImageId") != null) {
            final long photoId = call.longParam("defaultImageId", 0);
            if (me.photo(photoId) == null) {
                return fail("No such photo");
            }
            me.defaultPhotoId = photoId;
        }
        return ok();
    }

    /** {"version": 3, "fields": [{"name": "job", "state": 1, "value": "pilot"}, {"name": ..., "state": 2, "on": true}]}. */
    private void saveFields(Map<String, Object> change, User me) {
        for (Object o : Json.arr(change.get("fields"))) {
            final Map<String, Object> f = Json.obj(o);
            final String name = Json.str(f, "name");
            for (Map<String, Object> field : profileFields) {
                if (!field.get("name").equals(name)) {
                    continue;
                }
                final String type = Json.str(field, "type");
                final int state = (int) Json.num(f, "state", 0);
                if ("text".equals(type) || "number".equals(type)) {
                    me.fields.put(name, Json.str(f, "value"));
                } else if ("single".equals(type)) {
                    me.fields.put(name, state);
                } else {
                    final java.util.Set<Integer> on = new java.util.TreeSet<>();
                    for (int i = 1; i <= Json.arr(field.get("options")).size(); i++) {
                        if (i == state ? !Boolean.FALSE.equals(f.get("on")) : chosen(me.fields.get(name), i)) {
                            on.add(i);
                        }
                    }
                    me.fields.put(name, on);
                }
            }
        }
        me.version++;
    }

    private Node viewProfile(StubServer.Call call, User me) {
        final User u = users.get(call.longParam("userId", 0));
        if (u == null) {
            return fail("No such user");
        }
        if (u.id != me.id) {
            u.guests.removeIf(v -> v.userId == me.id);
            final Visit visit = new Visit();
            visit.userId = me.id;
            visit.date = new Date();
            u.guests.add(0, visit);
            notify(u, "userWatchMe", eventNode(me, u, visit.date));
        }
        return profileReply(u, me);
    }

    private Node search(StubServer.Call call, User me) {
        final List<User> found = filter(me, call.param("gender"), call.intParam("ageFrom", 0),
                call.intParam("ageTo", 200), call.boolParam("online"), call.boolParam("withPhoto"));
        if (call.param("cityId") != null) {
            final long cityId = call.longParam("cityId", 0);
            found.removeIf(u -> u.cityId != cityId);
        }
        // "default" (Nearby): the closest to the viewer first; "new": the newest accounts first;
        // "topLiked": the most liked first.
        if ("default".equals(call.param("searchType"))) {
            found.sort(Comparator.comparingDouble(u -> dist(u.lat, u.lon, me.lat, me.lon)));
        } else if ("new".equals(call.param("searchType"))) {
            found.sort((a, b) -> b.registered.compareTo(a.registered));
        } else if ("topLiked".equals(call.param("searchType"))) {
            found.sort((a, b) -> who(b, x -> x.likes).size() - who(a, x -> x.likes).size());
        }
        return userPage(call, me, found);
    }

    private List<User> filter(User me, String gender, int ageFrom, int ageTo, boolean online,
                              boolean withPhoto) {
        final int code = genderCode(gender);
        final List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id != me.id && visible(me, u) && (code == 0 || u.gender == code)
                    && u.age() >= ageFrom && (ageTo <= 0 || u.age() <= ageTo)
                    && (!online || u.online) && (!withPhoto || !u.photos.isEmpty())) {
                found.add(u);
            }
        }
        return found;
    }

    private static boolean visible(User me, User u) {
        return !me.blocked.contains(u.id) && !u.blocked.contains(me.id);
    }

    private List<User> usersOf(Iterable<Long> ids) {
        final List<User> list = new ArrayList<>();
        for (Long id : ids) {
            if (users.containsKey(id)) {
                list.add(users.get(id));
            }
        }
        return list;
    }

    /** The users whose set (likes, favourites) holds me, newest account first. */
    private List<User> who(User me, java.util.function.Function<User, java.util.Set<Long>> set) {
        final List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (set.apply(u).contains(me.id) && visible(me, u)) {
                list.add(u);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /** A 1-based page ("page", "perPage") of users. */
    private Node userPage(StubServer.Call call, User me, List<User> all) {
        final List<Node> items = new ArrayList<>();
        for (User u : pageOf(call, all)) {
            items.add(userNode(u, me, false));
        }
        return usersReply(items, all.size())
                .attr("hasMore", call.intParam("page", 1) * call.intParam("perPage", 20) < all.size());
    }

    private static <T> List<T> pageOf(StubServer.Call call, List<T> all) {
        final int size = Math.max(1, call.intParam("perPage", 20));
        return slice(all, Math.max(0, call.intParam("page", 1) - 1) * size, size);
    }

    private static <T> List<T> slice(List<T> all, int from, int count) {
        if (from >= all.size() || count <= 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + count)));
    }

    private Node guests(StubServer.Call call, User me) {
        if (!me.has("ViewGuests")) {
            return Node.error(SERVICE_NOT_PAID, "Order the guests service to see who visited you");
        }
        final List<Node> items = new ArrayList<>();
        for (Visit v : pageOf(call, me.guests)) {
            if (users.containsKey(v.userId)) {
                items.add(Node.of().attr("date", v.date).attr("new", !v.seen)
                        .child("user", userNode(users.get(v.userId), me, false)));
                v.seen = true;
            }
        }
        return page("guest", items, me.guests.size());
    }

    private Node lookAtMe(StubServer.Call call, User me) {
        final List<User> all = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id != me.id && visible(me, u) && !u.photos.isEmpty()) {
                all.add(u);
            }
        }
        // Those who ordered "LookAtMe" come first.
        all.sort((a, b) -> Boolean.compare(b.has("LookAtMe"), a.has("LookAtMe")));
        final List<Node> items = new ArrayList<>();
        for (User u : slice(all, call.intParam("fromIndex", 0), call.intParam("count", 20))) {
            items.add(userNode(u, me, false));
        }
        return usersReply(items, all.size());
    }

    private Node like(long userId, User me, boolean like) {
        final User u = users.get(userId);
        if (u == null || u.id == me.id) {
            return fail("No such user");
        }
        if (!like) {
            me.likes.remove(userId);
            return ok();
        }
        if (me.likes.add(userId)) {
            u.likersNew++;
            notify(u, "userLikeMe", eventNode(me, u, new Date()));
        }
        return ok();
    }

    private Node favourite(long userId, User me, boolean add) {
        final User u = users.get(userId);
        if (u == null || u.id == me.id) {
            return fail("No such user");
        }
        if (!add) {
            me.favourites.remove(userId);
        } else if (me.favourites.add(userId)) {
            u.favsMeNew++;
            notify(u, "userFavMe", eventNode(me, u, new Date()));
        }
        return ok();
    }

    // ---------------------------------------------------------------- want date

    private Node wantDateList(User me) {
        final List<Node> items = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id != me.id && u.gender != me.gender && visible(me, u)
                    && !me.votes.containsKey(u.id)) {
                items.add(userNode(u, me, false));
            }
        }
        return usersReply(items, items.size());
    }

    private Node vote(StubServer.Call call, User me) {
        final User u = users.get(call.longParam("userId", 0));
        if (u == null || u.id == me.id) {
            return fail("No such user");
        }
        final String answer = String.valueOf(call.param("wantDate")).toLowerCase(Locale.US);
        final boolean yes = answer.equals("yes") || answer.equals("true") || answer.equals("1");
        me.votes.put(u.id, yes);
        me.voteDates.put(u.id, new Date());
        Match match = null;
        if (yes && Boolean.TRUE.equals(u.votes.get(me.id)) && matchOf(me.id, u.id) == null) {
            match = new Match();
            match.id = ++nextId;
            match.a = me.id;
            match.b = u.id;
            matches.add(match);
            u.matchesNew++;
            me.matchesNew++;
            notify(u, "encounterMatch", matchNode(match, u));
            notify(me, "encounterMatch", matchNode(match, me));
        } else if (yes) {
            u.wantDateNew++;
        }
        return Node.of().child("match", match == null ? null : matchNode(match, me));
    }

    private Match matchOf(long a, long b) {
        for (Match m : matches) {
            if ((m.a == a && m.b == b) || (m.a == b && m.b == a)) {
                return m;
            }
        }
        return null;
    }

    private Node wantDateLikes(StubServer.Call call, User me) {
        me.wantDateNew = 0;
        final List<User> all = new ArrayList<>();
        for (User u : users.values()) {
            if (Boolean.TRUE.equals(u.votes.get(me.id)) && visible(me, u)) {
                all.add(u);
            }
        }
        final List<Node> items = new ArrayList<>();
        for (User u : slice(all, call.intParam("offset", 0), call.intParam("count", 20))) {
            items.add(Node.of().attr("date", u.voteDates.get(me.id)).child("user", userNode(u, me, false)));
        }
        return page("like", items, all.size());
    }

    private Node wantDateMatches(StubServer.Call call, User me) {
        me.matchesNew = 0;
        final List<Match> mine = new ArrayList<>();
        for (Match m : matches) {
            if (m.a == me.id || m.b == me.id) {
                mine.add(0, m);
            }
        }
        final List<Node> items = new ArrayList<>();
        for (Match m : slice(mine, call.intParam("offset", 0), call.intParam("count", 20))) {
            items.add(matchNode(m, me));
        }
        return page("match", items, mine.size());
    }

    private Node openMatch(StubServer.Call call, User me) {
        final long id = call.longParam("matchId", 0);
        for (Match m : matches) {
            if (m.id == id && (m.a == me.id || m.b == me.id)) {
                if (!m.opened.containsKey(me.id)) {
                    final Node refused = charge(me, "opening a match", servicePrice("EncounterOpenMatch"));
                    if (refused != null) {
                        return refused;
                    }
                    m.opened.put(me.id, new Date());
                }
                return balanceReply(me).child("match", matchNode(m, me));
            }
        }
        return fail("No such match");
    }

    // ---------------------------------------------------------------- wishes

    private Node addWish(StubServer.Call call, User me) {
        removeWish(me);
        final Wish w = new Wish();
        w.id = ++nextId;
        w.userId = me.id;
        w.type = call.intParam("wishType", 0);
        me.wish = w;
        wishes.add(w);
        for (User u : users.values()) {
            if (u.id != me.id && !u.wishPushesDisabled && sessions.containsValue(u.id)) {
                notify(u, "newWish", Node.of().child("wish", wishNode(w, u)));
            }
        }
        return ok();
    }

    private Node removeWish(User me) {
        if (me.wish != null) {
            wishes.remove(me.wish);
            for (User u : users.values()) {
                if (u.id != me.id && sessions.containsValue(u.id)) {
                    notify(u, "removeWish", Node.of().child("wish", wishNode(me.wish, u)));
                }
            }
            me.wish = null;
        }
        return ok();
    }

    private Node joinWish(StubServer.Call call, User me) {
        final long id = call.longParam("wishId", 0);
        for (Wish w : wishes) {
            if (w.id == id && users.containsKey(w.userId)) {
                if (w.userId == me.id) {
                    return fail("This is your own wish");
                }
                w.joined.add(me.id);
                final Message m = newMessage(me, users.get(w.userId));
                m.type = wishTypeName(w.type);
                deliver(m);
                return ok();
            }
        }
        return fail("The wish is over");
    }

    private Node wishesAround(User me) {
        final List<Node> items = new ArrayList<>();
        for (Wish w : wishes) {
            if (w.userId != me.id && visible(me, users.get(w.userId))) {
                items.add(wishNode(w, me));
            }
        }
        return page("wish", items, items.size());
    }

    // ---------------------------------------------------------------- chat

    private List<Message> conversation(User me, long contactId) {
        final long clearedAt = me.chatClearedAt.getOrDefault(contactId, 0L);
        final List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.id > clearedAt && ((m.fromId == me.id && m.toId == contactId)
                    || (m.fromId == contactId && m.toId == me.id))) {
                list.add(m);
            }
        }
        return list;
    }

    private int unread(User me, long contactId) {
        int count = 0;
        for (Message m : conversation(me, contactId)) {
            if (m.toId == me.id && !m.read) {
                count++;
            }
        }
        return count;
    }

    private int unreadTotal(User me) {
        int count = 0;
        for (Message m : messages) {
            if (m.toId == me.id && !m.read && m.id > me.chatClearedAt.getOrDefault(m.fromId, 0L)) {
                count++;
            }
        }
        return count;
    }

    private Node contacts(StubServer.Call call, User me) {
        final Map<Long, Message> last = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            final Message m = messages.get(i);
            final long other = m.fromId == me.id ? m.toId : m.toId == me.id ? m.fromId : -1;
            if (other >= 0 && !last.containsKey(other) && users.containsKey(other)
                    && m.id > me.chatClearedAt.getOrDefault(other, 0L)) {
                last.put(other, m);
            }
        }
        final List<Long> ids = new ArrayList<>(last.keySet());
        final List<Node> items = new ArrayList<>();
        for (Long id : pageOf(call, ids)) {
            items.add(userNode(users.get(id), me, false));
        }
        return page("contact", items, ids.size());
    }

    private Node chatMessages(StubServer.Call call, User me) {
        final long contactId = call.longParam("contactId", 0);
        final List<Message> all = conversation(me, contactId);
        // fromIndex counts back from the newest message; the page is given oldest first.
        final int from = call.intParam("fromIndex", 0);
        final int count = call.intParam("count", 20);
        final int end = Math.max(0, all.size() - from);
        final List<Node> items = new ArrayList<>();
        for (Message m : all.subList(Math.max(0, end - count), end)) {
            items.add(messageNode(m, me));
        }
        return Node.of().attr("hasMore", end - count > 0).list("message", items);
    }

    private Message newMessage(User from, User to) {
        final Message m = new Message();
        m.id = ++nextId;
        m.fromId = from.id;
        m.toId = to.id;
        return m;
    }

    private void deliver(Message m) {
        messages.add(m);
        final User to = users.get(m.toId);
        final User from = users.get(m.fromId);
        notify(to, "newMessage", Node.of().value("contactId", from.id)
                .child("message", messageNode(m, to))
                .child("contact", userNode(from, to, false))
                .child("unreadMessages", Node.of().attr("count", unreadTotal(to)))
                .child("contactUnreadMessages", Node.of().attr("count", unread(to, from.id))));
    }

    private Node sendMessage(StubServer.Call call, User me, String media) {
        final User to = users.get(call.longParam("contactId", 0));
        if (to == null || to.id == me.id) {
            return fail("No such user");
        }
        if (!visible(me, to)) {
            return fail(to.name + " does not take your messages");
        }
        final String text = call.param("message") == null ? "" : call.param("message");
        final long now = System.currentTimeMillis();
        me.recentSends.removeIf(t -> t < now - 60_000);
        if (media == null && me.recentSends.size() >= SENDS_PER_MINUTE) {
            final Pending p = new Pending();
            p.id = ++nextId;
            p.fromId = me.id;
            p.toId = to.id;
            p.text = text;
            pendings.add(p);
            return Node.of().child("error", Node.of().attr("code", CAPTCHA_NEED)
                    .attr("message", "Please confirm you are not a robot")
                    .child("data", Node.of().value("contactId", to.id).value("attachmentId", p.id)));
        }
        me.recentSends.add(now);
        final Message m = newMessage(me, to);
        m.text = text;
        if (call.param("giphyId") != null) {
            m.type = "giphy";
            m.text = call.param("giphyId");
        }
        if (media != null) {
            final StubServer.Upload upload = call.files.get(media);
            if (upload == null) {
                return fail("No " + media + " file was sent");
            }
            final String fileId = store(upload.data, upload.type);
            m.size = upload.data.length;
            if (media.equals("photo")) {
                m.photoFile = fileId;
            } else if (media.equals("audio")) {
                m.type = "audio";
                m.audioFile = fileId;
            } else {
                m.type = "video";
                m.videoFile = fileId;
            }
        } else if (call.param("fileId") != null) {
            final Photo p = me.photo(call.longParam("fileId", -1));
            if (p == null) {
                return fail("No such photo");
            }
            m.photoFile = p.fileId;
        }
        deliver(m);
        return Node.of().child("message", messageNode(m, me));
    }

    private Node recaptcha(StubServer.Call call, User me) {
        if (call.param("token") == null || call.param("token").isEmpty()) {
            return Node.error(CAPTCHA_NEED, "Please confirm you are not a robot");
        }
        me.recentSends.clear();
        final long id = call.longParam("attachmentId", 0);
        for (Iterator<Pending> it = pendings.iterator(); it.hasNext();) {
            final Pending p = it.next();
            if (p.id == id && p.fromId == me.id && users.containsKey(p.toId)) {
                it.remove();
                final Message m = newMessage(me, users.get(p.toId));
                m.text = p.text;
                deliver(m);
                return Node.of().child("message", messageNode(m, me));
            }
        }
        return ok();
    }

    private Node markRead(long contactId, User me) {
        boolean changed = false;
        for (Message m : conversation(me, contactId)) {
            if (m.toId == me.id && !m.read) {
                m.read = true;
                m.readDate = new Date();
                changed = true;
            }
        }
        final User contact = users.get(contactId);
        if (changed && contact != null) {
            notify(contact, "contactReadChat", Node.of().attr("contactId", me.id));
        }
        return ok();
    }

    private Node checkRead(long contactId, User me) {
        // Free only where the settings keep the check for premium users; the stand-in holds every
        // user limited, so in paid mode every user pays the service's price.
        final int price = Boolean.TRUE.equals(settings.get("checkMessagesOnlyForPremium"))
                ? 0 : servicePrice("CheckMessageStatus");
        final Node refused = charge(me, "checking", price);
        if (refused != null) {
            return refused;
        }
        Date readDate = null;
        for (Message m : conversation(me, contactId)) {
            if (m.fromId == me.id && m.readDate != null) {
                readDate = m.readDate;
            }
        }
        return balanceReply(me).attr("readDate", readDate);
    }

    /**
     * Giphy's reply for a GIF id of the seed: its "data" with the fixed_height rendition (the
     * drawn 96x96 GIF); null (404) for any other id.
     */
    private Node gif(String id) {
        final String file = giphy.get(id);
        // Unlike Giphy, which needs an api_key parameter and gives a fixed_height rendition 200
        // pixels high with its width and height as strings, this reply ignores every parameter and
        // gives numbers for the 96x96 picture.
        return file == null ? null : Node.of().child("data", Node.of().value("id", id)
                .value("url", fileUrl(file)).child("images", Node.of().child("fixed_height",
                        Node.of().value("url", fileUrl(file)).value("width", 96).value("height", 96))));
    }

    // ---------------------------------------------------------------- points, gifts, services

    private Node balance(User me) {
        return balanceReply(me);
    }

    private Node giftCatalogue(StubServer.Call call) {
        final List<Gift> all = new ArrayList<>(gifts.values());
        final List<Node> items = new ArrayList<>();
        for (Gift g : pageOf(call, all)) {
            items.add(giftNode(g));
        }
        return page("gift", items, all.size());
    }

    private Node userGifts(StubServer.Call call, User me) {
        final User u = users.get(call.longParam("userId", me.id));
        if (u == null) {
            return fail("No such user");
        }
        if (u.id == me.id) {
            me.giftsNew = 0;
        }
        final List<Node> items = new ArrayList<>();
        for (SentGift g : pageOf(call, u.gifts)) {
            items.add(giftEventNode(g, me));
        }
        return page("gift", items, u.gifts.size());
    }

    private Node orderGift(StubServer.Call call, User me) {
        final User to = users.get(call.longParam("userId", 0));
        final Gift gift = gifts.get(call.longParam("giftId", 0));
        if (to == null || gift == null) {
            return fail("No such user or gift");
        }
        final Node refused = charge(me, "the gift", gift.price);
        if (refused != null) {
            return refused;
        }
        final SentGift sent = new SentGift();
        sent.id = ++nextId;
        sent.fromId = me.id;
        sent.giftId = gift.id;
        to.gifts.add(0, sent);
        to.giftsNew++;
        final Message m = newMessage(me, to);
        m.type = "gift";
        m.photoFile = gift.fileId;
        deliver(m);
        notify(to, "sentGift", Node.of().attr("date", sent.date).child("gift", giftEventNode(sent, to)));
        addBuzz("buzzSentGift", to, sent.date).gifts.add(sent);
        return balanceReply(me);
    }

    /**
     * Takes the price from the user's points; when they are short, takes nothing and answers the
     * refusal that names what costs it, else null.
     */
    private Node charge(User me, String what, int price) {
        if (me.points < price) {
            return fail("Not enough points: " + what + " costs " + price + ", you have " + me.points);
        }
        me.points -= price;
        return null;
    }

    private Node orderService(StubServer.Call call, User me) {
        final long id = call.longParam("id", 0);
        for (Service s : services) {
            if (s.id == id) {
                final Node refused = charge(me, s.name, s.price);
                if (refused != null) {
                    return refused;
                }
                me.services.put(s.key, s.days <= 0 ? null
                        : new Date(System.currentTimeMillis() + s.days * 86_400_000L));
                notify(me, "serviceOrdered", Node.of().attr("serviceName", s.key));
                return balanceReply(me);
            }
        }
        return fail("No such service");
    }

    private Node addPurchasedPoints(StubServer.Call call, User me) {
        final String productId = call.param("productId");
        for (Map<String, Object> p : pointProducts) {
            if (String.valueOf(p.get("productId")).equals(productId)) {
                final int points = (int) Json.num(p, "points", 0);
                me.points += points;
                notify(me, "purchasePoints", Node.of().attr("date", new Date())
                        .value("points", points)
                        .attr("message", points + " points were added to your balance"));
                return balanceReply(me);
            }
        }
        for (Map<String, Object> p : premium) {
            if (String.valueOf(p.get("plan")).equals(productId)) {
                final String key = String.valueOf(p.getOrDefault("serviceKey", "premium"));
                me.services.put(key,
                        new Date(System.currentTimeMillis() + Json.num(p, "days", 30) * 86_400_000L));
                notify(me, "serviceOrdered", Node.of().attr("serviceName", key));
                return balanceReply(me);
            }
        }
        return fail("No such product: " + productId);
    }

    // ---------------------------------------------------------------- photos

    private Photo addPhoto(User u, byte[] data, String type) {
        final Photo p = new Photo();
        p.id = ++nextId;
        p.ownerId = u.id;
        p.fileId = store(data, type);
        u.photos.add(p);
        if (u.photos.size() == 1) {
            u.defaultPhotoId = p.id;
        }
        // Photos added within a day join one feed event, three at most.
        Buzz group = null;
        for (Buzz x : buzz) {
            if (x.userId == u.id && x.type.equals("buzzAddPhoto") && x.photoIds.size() < 3
                    && p.date.getTime() - x.date.getTime() < 86_400_000L) {
                group = x;
            }
        }
        (group != null ? group : addBuzz("buzzAddPhoto", u, p.date)).photoIds.add(p.id);
        return p;
    }

    private Node uploadPhoto(StubServer.Call call, User me) {
        final StubServer.Upload upload = call.files.get("photo");
        if (upload == null || upload.data.length == 0) {
            return fail("No photo was sent");
        }
        final Photo p = addPhoto(me, upload.data, upload.type);
        p.onModeration = true;
        return Node.of().child("photo", imageNode(p));
    }

    private Node removePhoto(StubServer.Call call, User me) {
        final Photo p = me.photo(call.longParam("imageId", 0));
        if (p == null) {
            return fail("No such photo");
        }
        me.photos.remove(p);
        files.remove(p.fileId);
        if (me.defaultPhotoId == p.id) {
            me.defaultPhotoId = me.photos.isEmpty() ? 0 : me.photos.get(0).id;
        }
        for (Buzz b : buzz) {
            b.photoIds.remove(p.id);
        }
        buzz.removeIf(b -> b.type.equals("buzzAddPhoto") && b.photoIds.isEmpty());
        return ok();
    }

    private Photo photoOf(StubServer.Call call) {
        final User owner = users.get(call.longParam("userId", 0));
        return owner == null ? null : owner.photo(call.longParam("imageId", 0));
    }

    private Node photoComments(StubServer.Call call, User me) {
        final Photo p = photoOf(call);
        if (p == null) {
            return fail("No such photo");
        }
        final List<Node> items = new ArrayList<>();
        for (Comment c : slice(p.comments, call.intParam("fromIndex", 0), call.intParam("count", 20))) {
            items.add(commentNode(c, me));
        }
        return page("comment", items, p.comments.size());
    }

    private Node addComment(StubServer.Call call, User me) {
        final Photo p = photoOf(call);
        final String text = call.param("text");
        if (p == null) {
            return fail("No such photo");
        }
        if (text == null || text.trim().isEmpty()) {
            return fail("The comment is empty");
        }
        final Comment c = new Comment();
        c.id = ++nextId;
        c.userId = me.id;
        c.text = text;
        p.comments.add(c);
        return Node.of().child("comment", commentNode(c, me));
    }

    private Node removeComment(StubServer.Call call, User me) {
        final Photo p = photoOf(call);
        final long id = call.longParam("commentId", 0);
        if (p == null || !p.comments.removeIf(c -> c.id == id && (c.userId == me.id || p.ownerId == me.id))) {
            return fail("No such comment of yours or on your photo");
        }
        return ok();
    }

    // ---------------------------------------------------------------- places

    private Place placeById(List<Place> list, long id) {
        for (Place p : list) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    private void setCity(User u, long cityId) {
        final Place city = placeById(cities, cityId);
        if (city != null) {
            u.cityId = city.id;
            u.lat = city.lat;
            u.lon = city.lon;
        }
    }

    private Node places(List<Place> list, long parentId) {
        final List<Node> items = new ArrayList<>();
        for (Place p : list) {
            if (parentId == 0 || p.parentId == parentId) {
                items.add(placeNode(p.id, p.name));
            }
        }
        return page("location", items, items.size());
    }

    private Node autocomplete(String query) {
        final String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
        final List<Node> items = new ArrayList<>();
        for (Place city : cities) {
            if (!q.isEmpty() && city.name.toLowerCase(Locale.US).startsWith(q)) {
                items.add(placeNode(city.id, placeLine(city.id)));
            }
        }
        return page("location", items, items.size());
    }

    private Node updateLocation(StubServer.Call call, User me) {
        if (call.param("cityId") != null) {
            if (placeById(cities, call.longParam("cityId", 0)) == null) {
                return fail("No such city");
            }
            setCity(me, call.longParam("cityId", 0));
        } else {
            me.lat = call.doubleParam("latitude", me.lat);
            me.lon = call.doubleParam("longitude", me.lon);
            // The nearest known city becomes the user's.
            Place nearest = null;
            for (Place c : cities) {
                if (nearest == null || dist(c.lat, c.lon, me.lat, me.lon)
                        < dist(nearest.lat, nearest.lon, me.lat, me.lon)) {
                    nearest = c;
                }
            }
            if (nearest != null) {
                me.cityId = nearest.id;
            }
        }
        return Node.of().attr("location", placeLine(me.cityId));
    }

    /** Distance in kilometres. */
    private static double dist(double lat1, double lon1, double lat2, double lon2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- feed

    private Buzz addBuzz(String type, User u, Date date) {
        final Buzz b = new Buzz();
        b.type = type;
        b.userId = u.id;
        b.date = date;
        buzz.add(b);
        return b;
    }

    private Node feed(StubServer.Call call, User me) {
        final int code = genderCode(call.param("gender"));
        final int ageFrom = call.intParam("ageFrom", 0);
        final int ageTo = call.intParam("ageTo", 200);
        final boolean photos = "photos".equals(call.param("filter"));
        final List<Buzz> all = new ArrayList<>();
        for (Buzz b : buzz) {
            final User u = users.get(b.userId);
            if (u != null && u.id != me.id && visible(me, u) && (code == 0 || u.gender == code)
                    && u.age() >= ageFrom && (ageTo <= 0 || u.age() <= ageTo)
                    && (!photos || b.type.equals("buzzAddPhoto"))) {
                all.add(b);
            }
        }
        all.sort((a, b) -> b.date.compareTo(a.date));
        final int offset = call.intParam("offset", 0);
        final int count = call.intParam("count", 20);
        final Node reply = Node.of().attr("hasMore", offset + count < all.size());
        for (Buzz b : slice(all, offset, count)) {
            reply.child(b.type, buzzNode(b, me));
        }
        return reply;
    }

    // ---------------------------------------------------------------- long poll

    private void notify(User u, String type, Node payload) {
        if (u != null) {
            u.pending.add(new Object[] {type, payload});
            lock.notifyAll();
        }
    }

    private Node poll(StubServer.Call call) {
        synchronized (lock) {
            final long end = System.currentTimeMillis() + pollHoldMs;
            long mine = -1;
            while (true) {
                final Long id = call.session == null ? null : sessions.get(call.session);
                final User me = id == null ? null : users.get(id);
                if (me == null) {
                    return pollReply(Collections.singletonList(new Object[] {"noSession", Node.of()}));
                }
                if (mine < 0) {
                    mine = ++me.polls;
                    lock.notifyAll();
                } else if (mine != me.polls) {
                    // The user polls again elsewhere: this poll ends, as the app expects.
                    return pollReply(Collections.singletonList(new Object[] {"anotherLongPoll", Node.of()}));
                }
                if (!me.pending.isEmpty()) {
                    final List<Object[]> events = new ArrayList<>(me.pending);
                    me.pending.clear();
                    // What happened may have changed the user's counters: they come along.
                    events.add(new Object[] {"counters", countersNode(me)});
                    return pollReply(events);
                }
                final long left = end - System.currentTimeMillis();
                if (closed || left <= 0) {
                    return pollReply(new ArrayList<>());
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return pollReply(new ArrayList<>());
                }
            }
        }
    }

    // ================================================================ reply shapes
    // Each follows the app's parser named beside it (app.requests, app.inbox).

    /** app.inbox.Image. */
    private Node imageNode(Photo p) {
        return Node.of().attr("id", p.id).attr("url", fileUrl(p.fileId))
                .attr("thumbnailUrl", fileUrl(p.fileId)).attr("commentCount", p.comments.size())
                .attr("onModeration", p.onModeration);
    }

    private String placeLine(long cityId) {
        final Place city = placeById(cities, cityId);
        final Place state = city == null ? null : placeById(states, city.parentId);
        final Place country = state == null ? null : placeById(countries, state.parentId);
        return city == null ? null : country == null ? city.name : city.name + ", " + country.name;
    }

    /** app.inbox.UserProfile; the own profile also carries points and the paid views. */
    private Node userNode(User u, User viewer, boolean full) {
        final Photo avatar = u.avatar();
        final Place city = placeById(cities, u.cityId);
        final Place state = city == null ? null : placeById(states, city.parentId);
        final Node n = Node.of().attr("id", u.id).attr("name", u.name).attr("gender", u.gender)
                .attr("age", u.age()).attr("birthday", Node.day(u.birthday)).attr("height", u.height)
                .attr("distance", Math.round(dist(u.lat, u.lon, viewer.lat, viewer.lon) * 1000))
                .attr("onlineStatus", u.online ? "online" : "offline")
                .attr("premium", u.has("premium")).attr("paid", !u.services.isEmpty())
                .attr("registered", !u.unregistered)
                .attr("liked", viewer.likes.contains(u.id))
                .attr("favorite", viewer.favourites.contains(u.id))
                .attr("viewed", u.guests.stream().anyMatch(v -> v.userId == viewer.id))
                .attr("cityId", u.cityId).attr("photoCount", u.photos.size())
                .attr("rating", who(u, x -> x.likes).size())
                .attr("unreadCount", u.id == viewer.id ? unreadTotal(u) : unread(viewer, u.id))
                .attr("version", u.version)
                .attr("lookAtMe", u.has("LookAtMe") ? servicePrice("LookAtMe") : 0);
        if (avatar != null) {
            n.attr("avatarUrl", fileUrl(avatar.fileId)).attr("thumbUrl", fileUrl(avatar.fileId));
        }
        if (u.id == viewer.id) {
            n.attr("points", u.points).attr("viewGuests", u.has("ViewGuests"))
                    .attr("viewFavMe", u.has("ViewWhoFavMe"))
                    .attr("viewWantDate", u.has("ViewWhoLikesMe"))
                    .attr("viewLikers", u.has("ViewLikers"));
        }
        n.value("status", u.status).value("location", placeLine(u.cityId))
                .value("region", state == null ? null : state.name);
        if (full) {
            final List<Node> photos = new ArrayList<>();
            for (Photo p : u.photos) {
                photos.add(imageNode(p));
            }
            n.list("photo", photos).list("detail", detailNodes(u));
        }
        return n;
    }

    /** app.inbox.UserProfile.Detail and Option: the fields of the extended profile. */
    private List<Node> detailNodes(User u) {
        final List<Node> list = new ArrayList<>();
        for (Map<String, Object> field : profileFields) {
            final String name = Json.str(field, "name");
            final String type = Json.str(field, "type");
            final Object value = u.fields.get(name);
            final List<Node> options = new ArrayList<>();
            if ("text".equals(type) || "number".equals(type)) {
                final String text = value == null ? "" : String.valueOf(value);
                options.add(Node.of().attr("state", 1).attr("label", text)
                        .attr("selected", !text.isEmpty()));
            } else {
                final List<Object> labels = Json.arr(field.get("options"));
                for (int i = 0; i < labels.size(); i++) {
                    final int state = i + 1;
                    options.add(Node.of().attr("state", state).attr("label", labels.get(i))
                            .attr("selected", chosen(value, state)));
                }
            }
            list.add(Node.of().attr("name", name).attr("caption", Json.str(field, "caption"))
                    .attr("type", type).list("option", options));
        }
        return list;
    }

    /** Whether a field's value (a state, or a list of states) holds the state. */
    private static boolean chosen(Object value, int state) {
        if (value instanceof java.util.Collection) {
            for (Object o : (java.util.Collection<?>) value) {
                if (chosen(o, state)) {
                    return true;
                }
            }
        }
        return value instanceof Number && ((Number) value).intValue() == state;
    }

    private int servicePrice(String key) {
        for (Service s : services) {
            if (s.key.equals(key)) {
                return s.price;
            }
        }
        return 0;
    }

    /** app.inbox.Notification payloads of userFavMe, userWatchMe, userLikeMe. */
    private Node eventNode(User from, User to, Date date) {
        final Photo avatar = from.avatar();
        return Node.of().attr("date", date).child("user", userNode(from, to, false))
                .child("avatar", avatar == null ? null : Node.of().attr("avatarUrl", fileUrl(avatar.fileId)));
    }

    /** app.inbox.ChatMessage. */
    private Node messageNode(Message m, User viewer) {
        final Node n = Node.of().attr("id", m.id)
                .attr("direction", m.toId == viewer.id ? "income" : "outcome")
                .attr("type", m.type).attr("date", m.date)
                .attr("readStatus", m.read ? "read" : "unread").attr("readDate", m.readDate)
                .value("text", m.text);
        if (m.photoFile != null) {
            n.child("attachedFile", Node.of().attr("id", m.id).attr("url", fileUrl(m.photoFile))
                    .attr("thumbnailUrl", fileUrl(m.photoFile)));
        }
        if (m.audioFile != null) {
            n.child("attachedAudio", Node.of().attr("id", m.id).attr("url", fileUrl(m.audioFile))
                    .attr("sizeBytes", m.size).attr("durationSec", 0));
        }
        if (m.videoFile != null) {
            n.child("attachedVideo", Node.of().attr("id", m.id).attr("url", fileUrl(m.videoFile))
                    .attr("sizeBytes", m.size).attr("durationSec", 0).attr("title", m.text));
        }
        return n;
    }

    /** GiftsRequest.Gift. */
    private Node giftNode(Gift g) {
        return Node.of().attr("id", g.id).attr("price", g.price)
                .attr("imageUrl", fileUrl(g.fileId)).attr("thumbnailUrl", fileUrl(g.fileId));
    }

    /** app.inbox.GiftEvent. */
    private Node giftEventNode(SentGift g, User viewer) {
        final Gift gift = gifts.get(g.giftId);
        final User from = users.get(g.fromId);
        return Node.of().attr("sendDate", g.date)
                .child("user", from == null ? null : userNode(from, viewer, false))
                .child("image", gift == null ? null : Node.of().attr("id", gift.id)
                        .attr("url", fileUrl(gift.fileId)).attr("thumbnailUrl", fileUrl(gift.fileId)));
    }

    /** app.inbox.EncounterMatch. */
    private Node matchNode(Match m, User viewer) {
        final User other = users.get(m.a == viewer.id ? m.b : m.a);
        final Node n = Node.of().attr("matchId", m.id).attr("date", m.date)
                .attr("openDate", m.opened.get(viewer.id));
        if (other != null) {
            n.attr("gender", other.gender).child("user", userNode(other, viewer, false));
        }
        return n;
    }

    /** app.inbox.Wish. */
    private Node wishNode(Wish w, User viewer) {
        final User owner = users.get(w.userId);
        return Node.of().attr("id", w.id).attr("type", w.type).attr("date", w.date)
                .child("user", owner == null ? null : userNode(owner, viewer, false));
    }

    /** The chat message types of the wish types 1 to 5 (OwnProfile.WishType). */
    private static String wishTypeName(int type) {
        final String[] names = {"wishEat", "wishMusic", "wishMovie", "wishDrink", "wishWalk"};
        return type >= 1 && type <= names.length ? names[type - 1] : "wishEat";
    }

    /** app.inbox.Comment. */
    private Node commentNode(Comment c, User viewer) {
        final User u = users.get(c.userId);
        return Node.of().attr("id", c.id).attr("time", c.date).value("text", c.text)
                .child("user", u == null ? null : userNode(u, viewer, false));
    }

    /** app.inbox.LocationEntry. */
    private static Node placeNode(long id, String name) {
        return Node.of().attr("id", id).attr("name", name);
    }

    /** app.inbox.BuzzEvent: the element name is the kind. */
    private Node buzzNode(Buzz b, User viewer) {
        final User u = users.get(b.userId);
        final Node n = Node.of()
                .attr("distance", Math.round(dist(u.lat, u.lon, viewer.lat, viewer.lon) * 1000))
                .attr("date", b.date).attr("status", b.status).attr("gotoLink", b.gotoLink)
                .attr("groupSize", b.photoIds.size() + b.gifts.size())
                .child("user", userNode(u, viewer, false));
        final List<Node> photos = new ArrayList<>();
        for (Long id : b.photoIds) {
            final Photo p = u.photo(id);
            if (p != null) {
                photos.add(imageNode(p));
            }
        }
        final List<Node> sent = new ArrayList<>();
        for (SentGift g : b.gifts) {
            sent.add(giftEventNode(g, viewer));
        }
        return n.list("photo", photos).list("gift", sent);
    }

    /** app.inbox.NotificationCounters. */
    private Node countersNode(User me) {
        return Node.of().attr("ts", System.currentTimeMillis())
                .attr("guests", me.guests.size()).attr("guestsNew", guestsNew(me))
                .attr("favsMe", who(me, u -> u.favourites).size()).attr("favsMeNew", me.favsMeNew)
                .attr("presents", me.gifts.size()).attr("presentsNew", me.giftsNew)
                .attr("likers", who(me, u -> u.likes).size()).attr("likersNew", me.likersNew)
                .attr("encMatches", (int) matches.stream().filter(m -> m.a == me.id || m.b == me.id).count())
                .attr("encMatchesNew", me.matchesNew)
                .attr("encLikes", (int) users.values().stream()
                        .filter(u -> Boolean.TRUE.equals(u.votes.get(me.id))).count())
                .attr("encLikesNew", me.wantDateNew);
    }

    private static int guestsNew(User me) {
        return (int) me.guests.stream().filter(v -> !v.seen).count();
    }

    /** SessionRequest: the session a login or registration opens. */
    private Node sessionReply(User u, String sessionId) {
        final Node settings = Node.of();
        for (Map.Entry<String, Object> e : this.settings.entrySet()) {
            settings.attr(e.getKey(), e.getValue());
        }
        settings.attr("productsVersion", productsVersion).attr("priceListVersion", servicesVersion);
        final String place = placeLine(u.cityId);
        return balanceReply(u).attr("date", new Date()).attr("sessionDuration", 86_400)
                .attr("sessionId", sessionId).attr("rewardPoints", 0)
                .child("user", userNode(u, u, true))
                .child("profile", userNode(u, u, true).attr("hidden", false))
                .child("settings", settings)
                .child("location", place == null ? null : placeNode(u.cityId, place))
                .child("counters", countersNode(u))
                .child("plan", Node.of().attr("active", u.has("premium") || u.trial).attr("trial", u.trial));
    }

    /** ProfileRequest. */
    private Node profileReply(User u, User viewer) {
        return Node.of().child("user", userNode(u, viewer, true));
    }

    /** A PagedResponse: "@totalCount" and the items under one key. */
    private static Node page(String key, List<Node> items, int total) {
        return Node.of().attr("totalCount", total).list(key, items);
    }

    /** FlirtsResponse, FavoritesResponse, LikersRequest, LookAtMeRequest, WantDateListRequest. */
    private Node usersReply(List<Node> items, int total) {
        return page("user", items, total);
    }

    /** BalanceRequest: the app keeps the balance as the session's "limit". */
    private Node balanceReply(User me) {
        return Node.of().attr("points", me.points).attr("limited", true).attr("limit", me.points);
    }

    /** PaymentPricesRequest: ServiceOption and PurchaseOption items. */
    private Node servicePrices() {
        final List<Node> items = new ArrayList<>();
        for (Service s : services) {
            items.add(Node.of().attr("id", s.id).attr("serviceKey", s.key)
                    .attr("unit", s.days > 0 ? "day" : "point").attr("value", s.days)
                    .attr("quantity", s.price).attr("price", s.price));
        }
        final List<Node> options = new ArrayList<>();
        for (Map<String, Object> p : premium) {
            final long days = Json.num(p, "days", 30);
            options.add(Node.of().attr("id", p.get("id")).attr("serviceKey", p.getOrDefault("serviceKey", "premium"))
                    .attr("unit", p.getOrDefault("unit", "day")).attr("value", Json.num(p, "value", days))
                    .attr("quantity", days)
                    .attr("productId", p.get("plan")).attr("plan", p.get("plan"))
                    .attr("planLabel", p.getOrDefault("label", "")).attr("cost", p.get("cost"))
                    .attr("costPerDay", p.get("costPerDay")));
        }
        return Node.of().attr("version", servicesVersion).list("service", items)
                .list("subscription", options);
    }

    /** PointsPriceRequest: app.inbox.Product items. */
    private Node pointPrices() {
        final List<Node> items = new ArrayList<>();
        for (Map<String, Object> p : pointProducts) {
            final Node n = Node.of().attr("productId", p.get("productId"))
                    .attr("plan", p.get("discount")).attr("cost", p.get("cost"))
                    .attr("points", p.get("points"));
            items.add(n.list("bonus", Json.arr(p.get("bonus"))));
        }
        return Node.of().attr("version", productsVersion).list("product", items);
    }

    /** LongPollRequest: each kind a key holding the list of its notifications. */
    private static Node pollReply(List<Object[]> events) {
        final Map<String, List<Node>> byType = new LinkedHashMap<>();
        for (Object[] e : events) {
            byType.computeIfAbsent((String) e[0], k -> new ArrayList<>()).add((Node) e[1]);
        }
        final Node reply = Node.of();
        for (Map.Entry<String, List<Node>> e : byType.entrySet()) {
            reply.list(e.getKey(), e.getValue());
        }
        return reply;
    }

    /** LoginPhotosRequest. */
    private Node loginPhotos() {
        final List<Node> items = new ArrayList<>();
        for (User u : users.values()) {
            final Photo avatar = u.avatar();
            if (avatar != null) {
                items.add(imageNode(avatar));
            }
        }
        return page("photo", items, items.size());
    }
}
