package app.api;

import android.widget.ImageView;

/**
 * A gender as the API numbers it ("@gender" in replies, "gender" in a search), with the
 * placeholder pictures shown for a user of that gender until the real photo has loaded. BOTH
 * stands for no preference in a search filter.
 */
public enum Gender {
    /**
     * The numbers are explicit, so reordering the constants does not change what is sent or read.
     */
    BOTH(0, "both"),
    MAN(1, "male"),
    WOMAN(2, "female");

    private final int value;
    private final String apiName;
    /**
     * Zero until setResources runs. Enum constants are process-wide, so these values are shared by
     * every use of the constant.
     */
    private int titleRes;
    private int avatarRes;
    private int photoRes;

    Gender(int value, String apiName) {
        this.value = value;
        this.apiName = apiName;
    }

    /**
     * An unknown value gives BOTH.
     */
    public static Gender fromValue(int value) {
        for (Gender gender : values()) {
            if (gender.value == value) {
                return gender;
            }
        }
        // A missing or unknown gender thus reads as no preference rather than failing.
        return BOTH;
    }

    public int getValue() {
        return value;
    }

    /**
     * The name sent where the API takes the gender as a word ("interestedIn").
     */
    public String getApiName() {
        return apiName;
    }

    /**
     * Set once at start-up: the name, the small placeholder avatar and the large one.
     */
    public void setResources(int titleRes, int avatarRes, int photoRes) {
        this.titleRes = titleRes;
        this.avatarRes = avatarRes;
        this.photoRes = photoRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Shows the small placeholder avatar in the view.
     */
    public void applyTo(ImageView view) {
        view.setImageResource(avatarRes);
    }

    /**
     * Shows the large placeholder, for a full-size photo, in the view.
     */
    public void loadPhoto(ImageView view) {
        view.setImageResource(photoRes);
    }
}
