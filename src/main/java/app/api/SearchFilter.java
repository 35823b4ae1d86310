package app.api;

import java.io.Serializable;

/**
 * What a user search asks for: the gender looked for, the gender those users look for, the age
 * range, online only, with photos only, an optional city, the search type and the distance unit.
 */
public class SearchFilter implements Serializable {

    /**
     * Both genders by default, so a fresh filter leaves nobody out by gender.
     */
    private Gender gender = Gender.BOTH;
    private Gender interestedIn = Gender.BOTH;
    /**
     * The default age range is 18 to 80. The setters do not keep ageFrom at or below ageTo;
     * callers keep that order.
     */
    private int ageFrom = 18;
    private int ageTo = 80;
    private boolean online;
    private boolean withPhoto;
    private Long cityId;
    /**
     * Null until set; there is no default search type.
     */
    private String searchType;
    /**
     * Stays "km" unless set; SearchParams.init switches it to "mi" for a US locale.
     */
    private String distanceUnit = "km";

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Gender getInterestedIn() {
        return interestedIn;
    }

    public void setInterestedIn(Gender interestedIn) {
        this.interestedIn = interestedIn;
    }

    public int getAgeFrom() {
        return ageFrom;
    }

    public void setAgeFrom(int ageFrom) {
        this.ageFrom = ageFrom;
    }

    public int getAgeTo() {
        return ageTo;
    }

    public void setAgeTo(int ageTo) {
        this.ageTo = ageTo;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isWithPhoto() {
        return withPhoto;
    }

    public void setWithPhoto(boolean withPhoto) {
        this.withPhoto = withPhoto;
    }

    /**
     * Null searches everywhere.
     */
    public Long getCityId() {
        return cityId;
    }

    public void setCityId(Long cityId) {
        this.cityId = cityId;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    /**
     * "km" or "mi".
     */
    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }
}
