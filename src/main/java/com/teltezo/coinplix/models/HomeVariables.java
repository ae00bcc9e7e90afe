/*
 * Mutable holder filled one field at a time through setters and read by HomeFragment through
 * getters. Strings start null and ints start 0, so any flag not set counts as unavailable.
 * HomeFragment copies the values unchanged into intent extras whose keys match the field names.
 */
package com.teltezo.coinplix.models;

/**
 * What the home tab needs from MainActivity's launch extras.
 */
public class HomeVariables {

    /**
     * Passed as the userId extra to every activity HomeFragment starts.
     */
    private String userId;
    /**
     * Passed only to Refer and Win.
     */
    private int rewardUplinePoints;
    /**
     * Passed to every game's find-opponent screen and not to Refer and Win.
     */
    private int nonWinnerPoints;
    /**
     * Sent only with Dig the Coins.
     */
    private int digTheCoinsPrize;
    /**
     * Shared by both Pop the Balloons variants, which receive it under the same extra key.
     */
    private int popTheBalloonsPrize;
    private int isHourlyTicketAvailable;
    private int hourlyTickets;
    private String displayName;
    private int versionCode;
    private int hasUpline;
    /**
     * Sent to the game screens but not to Refer and Win.
     */
    private String photoUri;
    /**
     * The only value besides userId that is sent both to the game screens and to Refer and Win.
     */
    private String appUrl;
    /**
     * The only boolean flag here, set through setNewUser rather than an setIs... setter like the
     * int flags.
     */
    private boolean isNewUser;
    /**
     * Sent only to Refer and Win.
     */
    private String referralCode;
    /**
     * Int availability flags: HomeFragment shows the matching button only when the value is
     * exactly 1, so the default 0 hides it.
     */
    private int isDigTheCoinsAvailable;
    private int isReferAndWinAvailable;
    /**
     * The four raw prize values go to Refer and Win unchanged, under keys with the same names.
     */
    private int raw1stPlace;
    private int raw2ndPlace;
    private int raw3rdPlace;
    private int rawConsolation;
    private int isTheoremReachAvailable;
    private int isAdgemAvailable;
    private int isAdGateAvailable;
    private int isFyberAvailable;
    private int pointsCount;
    private int askForEmailUpdates;
    private String emailOptInForm;
    private String emailOptInFormWW;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setRewardUplinePoints(int rewardUplinePoints) {
        this.rewardUplinePoints = rewardUplinePoints;
    }

    public int getRewardUplinePoints() {
        return rewardUplinePoints;
    }

    public void setNonWinnerPoints(int nonWinnerPoints) {
        this.nonWinnerPoints = nonWinnerPoints;
    }

    public int getNonWinnerPoints() {
        return nonWinnerPoints;
    }

    public void setDigTheCoinsPrize(int digTheCoinsPrize) {
        this.digTheCoinsPrize = digTheCoinsPrize;
    }

    public int getDigTheCoinsPrize() {
        return digTheCoinsPrize;
    }

    public void setPopTheBalloonsPrize(int popTheBalloonsPrize) {
        this.popTheBalloonsPrize = popTheBalloonsPrize;
    }

    public int getPopTheBalloonsPrize() {
        return popTheBalloonsPrize;
    }

    public void setIsHourlyTicketAvailable(int isHourlyTicketAvailable) {
        this.isHourlyTicketAvailable = isHourlyTicketAvailable;
    }

    public void setHourlyTickets(int hourlyTickets) {
        this.hourlyTickets = hourlyTickets;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setHasUpline(int hasUpline) {
        this.hasUpline = hasUpline;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setNewUser(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setIsDigTheCoinsAvailable(int isDigTheCoinsAvailable) {
        this.isDigTheCoinsAvailable = isDigTheCoinsAvailable;
    }

    public int getIsDigTheCoinsAvailable() {
        return isDigTheCoinsAvailable;
    }

    public void setIsReferAndWinAvailable(int isReferAndWinAvailable) {
        this.isReferAndWinAvailable = isReferAndWinAvailable;
    }

    public int getIsReferAndWinAvailable() {
        return isReferAndWinAvailable;
    }

    public void setRaw1stPlace(int raw1stPlace) {
        this.raw1stPlace = raw1stPlace;
    }

    public int getRaw1stPlace() {
        return raw1stPlace;
    }

    public void setRaw2ndPlace(int raw2ndPlace) {
        this.raw2ndPlace = raw2ndPlace;
    }

    public int getRaw2ndPlace() {
        return raw2ndPlace;
    }

    public void setRaw3rdPlace(int raw3rdPlace) {
        this.raw3rdPlace = raw3rdPlace;
    }

    public int getRaw3rdPlace() {
        return raw3rdPlace;
    }

    public void setRawConsolation(int rawConsolation) {
        this.rawConsolation = rawConsolation;
    }

    public int getRawConsolation() {
        return rawConsolation;
    }

    public void setIsTheoremReachAvailable(int isTheoremReachAvailable) {
        this.isTheoremReachAvailable = isTheoremReachAvailable;
    }

    public void setIsAdgemAvailable(int isAdgemAvailable) {
        this.isAdgemAvailable = isAdgemAvailable;
    }

    public void setIsAdGateAvailable(int isAdGateAvailable) {
        this.isAdGateAvailable = isAdGateAvailable;
    }

    public void setIsFyberAvailable(int isFyberAvailable) {
        this.isFyberAvailable = isFyberAvailable;
    }

    public void setPointsCount(int pointsCount) {
        this.pointsCount = pointsCount;
    }

    public void setAskForEmailUpdates(int askForEmailUpdates) {
        this.askForEmailUpdates = askForEmailUpdates;
    }

    public void setEmailOptInForm(String emailOptInForm) {
        this.emailOptInForm = emailOptInForm;
    }

    public void setEmailOptInFormWW(String emailOptInFormWW) {
        this.emailOptInFormWW = emailOptInFormWW;
    }
}
