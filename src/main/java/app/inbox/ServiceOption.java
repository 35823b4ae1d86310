package app.inbox;

import java.io.Serializable;

import org.json.JSONObject;

import app.json.JsonParsable;

/**
 * A paid feature bought with points: {@code {"@id": 5, "@serviceKey": "ViewGuests", "@unit":
 * "day", "@value": 7, "@quantity": 20, "@price": 20}}. The key is a PaymentFeature key; unit and
 * value give the period bought ("minute", "hour", "day", "month" or "year"), or the unit "point"
 * for an option counted only in points; quantity is the amount shown on its button and price the
 * points it costs. Options sort by period, shortest first.
 */
public class ServiceOption implements JsonParsable, Serializable, Comparable<ServiceOption> {

    /**
     * The order of this array is the sort order, and the index is the rank. "point" is not listed,
     * so it ranks with any unknown unit.
     */
    private static final String[] UNITS = {"minute", "hour", "day", "month", "year"};

    private long id;
    private String serviceKey;
    private String unit;
    private int value;
    private int quantity;
    private int price;

    @Override
    public ServiceOption createEmpty() {
        return new ServiceOption();
    }

    @Override
    public void readJson(JSONObject json) {
        id = json.optLong("@id");
        serviceKey = json.optString("@serviceKey");
        unit = json.optString("@unit");
        // A missing value gives 0, and so does a missing quantity or price.
        value = json.optInt("@value");
        quantity = json.optInt("@quantity");
        price = json.optInt("@price");
    }

    public long getId() {
        return id;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public String getUnit() {
        return unit;
    }

    public int getValue() {
        return value;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getPrice() {
        return price;
    }

    private int unitRank() {
        for (int i = 0; i < UNITS.length; i++) {
            if (UNITS[i].equals(unit)) {
                return i;
            }
        }
        // This covers "point", "" and any unknown unit. Ranking -1 places them before every
        // period, ordered among themselves by value.
        return -1;
    }

    @Override
    public int compareTo(ServiceOption other) {
        // The unit decides first, then the value. Example: "day" 7 (rank 2) sorts before "month" 1
        // (rank 3). "hour" 1 sorts before "hour" 12. Equal unit and value compare as 0 whatever
        // the key.
        final int byUnit = Integer.compare(unitRank(), other.unitRank());
        return byUnit != 0 ? byUnit : Integer.compare(value, other.value);
    }
}
