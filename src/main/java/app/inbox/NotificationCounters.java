/*
 * Holds a snapshot of notification counts, a total and a "new" count for each category, plus the
 * server timestamp. The counts are read from XML attributes or "@"-prefixed JSON keys. A
 * per-instance defaultValue fills any missing count and marks it as not sent. copyChangesTo uses
 * that mark to merge only the counts a partial update actually carried into another instance.
 * compareTo orders snapshots by timestamp, and createEmpty keeps the same defaultValue so that
 * instances created for reading share the marker.
 */
package app.inbox;

import app.json.JsonParsable;

import app.xml.XmlParsable;
import app.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class NotificationCounters
        implements JsonParsable, XmlParsable, Serializable, Comparable {

    /**
     * Marks a count as absent. The no-arg constructor uses 0, so in that mode a real count of 0
     * looks the same as a missing one and is never copied. With -1, a missing guests value stays
     * -1 and is skipped, while guests=0 is copied.
     */
    private final int defaultValue;

    private long timestamp;

    private int notifications;

    private int notificationsNew;

    private int guests;

    private int guestsNew;

    private int favsMe;

    private int favsMeNew;

    private int presents;

    private int presentsNew;

    private int likers;

    private int likersNew;

    private int encMatches;

    private int encMatchesNew;

    private int encLikes;

    private int encLikesNew;

    public NotificationCounters() {
        this(0);
    }

    @Override
    public void readXml(Element src) {
        timestamp = XmlUtils.getLongAttribute(src, "ts");
        // Every count falls back to defaultValue when its attribute is missing, which is what lets
        // copyChangesTo tell sent values from absent ones.
        notifications = XmlUtils.getIntOrDefault(src, "notifications", defaultValue);
        notificationsNew = XmlUtils.getIntOrDefault(src, "notificationsNew", defaultValue);
        guests = XmlUtils.getIntOrDefault(src, "guests", defaultValue);
        guestsNew = XmlUtils.getIntOrDefault(src, "guestsNew", defaultValue);
        favsMe = XmlUtils.getIntOrDefault(src, "favsMe", defaultValue);
        favsMeNew = XmlUtils.getIntOrDefault(src, "favsMeNew", defaultValue);
        presents = XmlUtils.getIntOrDefault(src, "presents", defaultValue);
        presentsNew = XmlUtils.getIntOrDefault(src, "presentsNew", defaultValue);
        likers = XmlUtils.getIntOrDefault(src, "likers", defaultValue);
        likersNew = XmlUtils.getIntOrDefault(src, "likersNew", defaultValue);
        encMatches = XmlUtils.getIntOrDefault(src, "encMatches", defaultValue);
        encMatchesNew = XmlUtils.getIntOrDefault(src, "encMatchesNew", defaultValue);
        encLikes = XmlUtils.getIntOrDefault(src, "encLikes", defaultValue);
        encLikesNew = XmlUtils.getIntOrDefault(src, "encLikesNew", defaultValue);
    }

    @Override
    public int compareTo(Object another) {
        // The argument is cast, so comparing with any other type throws ClassCastException. The
        // raw Comparable gives no compile-time check.
        return compareByTimestamp((NotificationCounters) another);
    }

    public int compareByTimestamp(NotificationCounters another) {
        // Long.compare gives the ordering without subtracting timestamps, so very large values
        // cannot overflow the int result.
        return Long.compare(timestamp, another.timestamp);
    }

    @Override
    public void readJson(JSONObject src) {
        // A missing @ts key gives a timestamp of 0, which sorts before any snapshot that carried
        // one.
        timestamp = src.optLong("@ts");
        notifications = src.optInt("@notifications", defaultValue);
        notificationsNew = src.optInt("@notificationsNew", defaultValue);
        guests = src.optInt("@guests", defaultValue);
        guestsNew = src.optInt("@guestsNew", defaultValue);
        favsMe = src.optInt("@favsMe", defaultValue);
        favsMeNew = src.optInt("@favsMeNew", defaultValue);
        presents = src.optInt("@presents", defaultValue);
        presentsNew = src.optInt("@presentsNew", defaultValue);
        likers = src.optInt("@likers", defaultValue);
        likersNew = src.optInt("@likersNew", defaultValue);
        encMatches = src.optInt("@encMatches", defaultValue);
        encMatchesNew = src.optInt("@encMatchesNew", defaultValue);
        encLikes = src.optInt("@encLikes", defaultValue);
        encLikesNew = src.optInt("@encLikesNew", defaultValue);
    }

    public int getEncLikes() {
        return encLikes;
    }

    public int getEncLikesNew() {
        return encLikesNew;
    }

    public int getEncMatches() {
        return encMatches;
    }

    public int getEncMatchesNew() {
        return encMatchesNew;
    }

    public int getFavsMe() {
        return favsMe;
    }

    public int getFavsMeNew() {
        return favsMeNew;
    }

    public int getGuests() {
        return guests;
    }

    public int getGuestsNew() {
        return guestsNew;
    }

    public int getLikers() {
        return likers;
    }

    public int getLikersNew() {
        return likersNew;
    }

    @Override
    public NotificationCounters createEmpty() {
        // Passing defaultValue on keeps the absent-marker consistent between the prototype and the
        // instances it creates.
        return new NotificationCounters(defaultValue);
    }

    /**
     * Copies each count that differs from this instance's defaultValue onto another, and returns
     * true if at least one was copied. The timestamp and another's defaultValue are not touched.
     * For example, with defaultValue -1, guests 5 and every other count -1, only another.guests
     * becomes 5 and the method returns true. If every count equals the marker, another is
     * unchanged and the result is false.
     */
    public boolean copyChangesTo(NotificationCounters another) {
        boolean changed = false;

        if (notifications != defaultValue) {
            another.notifications = notifications;
            changed = true;
        }

        if (notificationsNew != defaultValue) {
            another.notificationsNew = notificationsNew;
            changed = true;
        }

        if (guests != defaultValue) {
            another.guests = guests;
            changed = true;
        }

        if (guestsNew != defaultValue) {
            another.guestsNew = guestsNew;
            changed = true;
        }

        if (favsMe != defaultValue) {
            another.favsMe = favsMe;
            changed = true;
        }

        if (favsMeNew != defaultValue) {
            another.favsMeNew = favsMeNew;
            changed = true;
        }

        if (presents != defaultValue) {
            another.presents = presents;
            changed = true;
        }

        if (presentsNew != defaultValue) {
            another.presentsNew = presentsNew;
            changed = true;
        }

        if (likers != defaultValue) {
            another.likers = likers;
            changed = true;
        }

        if (likersNew != defaultValue) {
            another.likersNew = likersNew;
            changed = true;
        }

        if (encMatches != defaultValue) {
            another.encMatches = encMatches;
            changed = true;
        }

        if (encMatchesNew != defaultValue) {
            another.encMatchesNew = encMatchesNew;
            changed = true;
        }

        if (encLikes != defaultValue) {
            another.encLikes = encLikes;
            changed = true;
        }

        if (encLikesNew != defaultValue) {
            another.encLikesNew = encLikesNew;
            changed = true;
        }

        return changed;
    }

    /**
     * The chosen value becomes the marker for missing counts in both readers and in copyChangesTo,
     * and it cannot change afterwards.
     */
    public NotificationCounters(int defaultValue) {
        this.defaultValue = defaultValue;
    }
}
