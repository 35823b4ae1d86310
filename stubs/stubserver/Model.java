// Stand-in for the dating server, which cannot be had: part of the small in-memory server in
// stubs/ that answers the app's ApiClient calls on this machine. Not the real service.
package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The server's state records, guarded by the {@link DatingService} lock. */
final class Model {

    private Model() {
    }

    static final class User {
        long id;
        String login;
        String password;
        String fbToken;
        String email;
        String name;
        int gender;
        Date birthday;
        int height;
        String status = "";
        long cityId;
        double lat;
        double lon;
        boolean online;
        int points;
        /** Seeded with "registered": false: the app shows such a user the access limit. */
        boolean unregistered;
        /** Seeded with "trial": true: the session's plan is an active free trial. */
        boolean trial;
        Date registered = new Date();
        long defaultPhotoId;
        boolean wishPushesDisabled;
        final List<Photo> photos = new ArrayList<>();
        /** Users this one likes, favourites, blocked: ids. */
        final Set<Long> likes = new LinkedHashSet<>();
        final Set<Long> favourites = new LinkedHashSet<>();
        final Set<Long> blocked = new HashSet<>();
        /** Visitors of the profile, newest first, one entry per visitor. */
        final List<Visit> guests = new ArrayList<>();
        final List<SentGift> gifts = new ArrayList<>();
        /** Want-date votes given: user id to yes or no, and when. */
        final Map<Long, Boolean> votes = new LinkedHashMap<>();
        final Map<Long, Date> voteDates = new HashMap<>();
        /** The extended profile: a text, a chosen state or a set of states per field name. */
        final Map<String, Object> fields = new HashMap<>();
        int version = 1;
        /** Paid services in force: key to end (null: no end). */
        final Map<String, Date> services = new HashMap<>();
        /** Contacts whose chat this user deleted: only newer messages show. */
        final Map<Long, Long> chatClearedAt = new HashMap<>();
        Wish wish;
        /** Notifications for the long poll: the kind, then its node. */
        final List<Object[]> pending = new ArrayList<>();
        /** Counts the long polls asked for; a newer one ends the one before. */
        long polls;
        /** Counters of what this user has not seen yet. */
        int likersNew;
        int favsMeNew;
        int giftsNew;
        int matchesNew;
        int wantDateNew;
        /** Times of recent messages, for the captcha. */
        final List<Long> recentSends = new ArrayList<>();

        Photo photo(long photoId) {
            for (Photo p : photos) {
                if (p.id == photoId) {
                    return p;
                }
            }
            return null;
        }

        Photo avatar() {
            final Photo chosen = photo(defaultPhotoId);
            return chosen != null ? chosen : photos.isEmpty() ? null : photos.get(0);
        }

        boolean has(String service) {
            final Date end = services.get(service);
            return services.containsKey(service) && (end == null || end.after(new Date()));
        }

        int age() {
            return birthday == null ? 0 : java.time.Period.between(birthday.toInstant()
                    .atZone(java.time.ZoneId.systemDefault()).toLocalDate(), java.time.LocalDate.now()).getYears();
        }
    }

    static final class Photo {
        long id;
        long ownerId;
        String fileId;
        /** An upload waits for a moderator, who never comes here. */
        boolean onModeration;
        Date date = new Date();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        long id;
        long userId;
        String text;
        Date date = new Date();
    }

    static final class Visit {
        long userId;
        Date date;
        boolean seen;
    }

    static final class SentGift {
        long id;
        long fromId;
        long giftId;
        Date date = new Date();
    }

    static final class Message {
        long id;
        long fromId;
        long toId;
        Date date = new Date();
        String text = "";
        String type;
        /** Attached photo, audio or video: a file id. */
        String photoFile;
        String audioFile;
        String videoFile;
        int size;
        boolean read;
        Date readDate;
    }

    static final class Match {
        long id;
        long a;
        long b;
        Date date = new Date();
        final Map<Long, Date> opened = new HashMap<>();
    }

    static final class Wish {
        long id;
        long userId;
        int type;
        Date date = new Date();
        final Set<Long> joined = new LinkedHashSet<>();
    }

    static final class Gift {
        long id;
        String name;
        int price;
        String fileId;
    }

    static final class Service {
        long id;
        String key;
        String name;
        int price;
        int days;
    }

    /** A feed event: what happened, who, when, and the photos or gifts it shows. */
    static final class Buzz {
        String type;
        long userId;
        Date date = new Date();
        final List<Long> photoIds = new ArrayList<>();
        final List<SentGift> gifts = new ArrayList<>();
        String status;
        /** The in-app or web link the item follows when tapped (from the seed). */
        String gotoLink;
    }

    static final class Place {
        long id;
        long parentId;
        String name;
        double lat;
        double lon;
    }

    /** A message held until its sender answers the captcha. */
    static final class Pending {
        long id;
        long fromId;
        long toId;
        String text;
    }
}
