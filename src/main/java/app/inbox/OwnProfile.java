package app.inbox;

import org.json.JSONObject;

/**
 * The logged-in user's own profile, the "profile" child of the session reply: a
 * {@link UserProfile} with one more attribute, "@hidden" (the profile is hidden from others).
 */
public class OwnProfile extends UserProfile {

    private boolean hidden;

    @Override
    public OwnProfile createEmpty() {
        return new OwnProfile();
    }

    @Override
    public void readJson(JSONObject json) {
        // All UserProfile attributes are read first; this class only adds "@hidden", which is
        // false when the key is missing.
        super.readJson(json);
        hidden = json.optBoolean("@hidden");
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * What a wish offers to do together; the value is the API's "wishType" number.
     */
    public enum WishType {
        EAT(1),
        MUSIC(2),
        MOVIE(3),
        DRINK(4),
        WALK(5);

        private final int value;
        /**
         * Not set by the constructor, so 0 until the setter runs. Being enum state, one value is
         * shared by every use of the constant.
         */
        private int iconRes;
        private int titleRes;

        WishType(int value) {
            this.value = value;
        }

        /**
         * An unknown value gives null.
         */
        public static WishType fromValue(int value) {
            // This is a linear scan over the five constants. A value from 6 upward, 0 or a
            // negative number gives null.
            for (WishType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }

        public int getValue() {
            return value;
        }

        public int getIconRes() {
            return iconRes;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public void setTitleRes(int titleRes) {
            this.titleRes = titleRes;
        }
    }
}
