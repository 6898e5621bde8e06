/*
 * Describes one ad as a row of the "ad" table, with @Column giving each field's column name, SQL
 * type and length. Most setters are private, so other classes fill an AdInfo through fromJson.
 * fromJson maps the server's short keys to fields and stamps the creation time. The public
 * displayedTimes setter lets callers update the shown count after the ad is built.
 */
package com.pelrenex.android.adsdk.model;

import com.pelrenex.android.adsdk.db.Column;
import com.pelrenex.android.adsdk.db.Table;

import org.json.JSONObject;

@Table(tableName = "ad")
public class AdInfo extends BaseEntity {

    @Column(name = "adid", type = "INTEGER")
    private int adId;

    @Column(name = "pkg", type = "VARCHAR", length = "32")
    private String packageName;

    @Column(name = "title", type = "VARCHAR", length = "64")
    private String title;

    @Column(name = "short_desc", type = "VARCHAR", length = "255")
    private String shortDesc;

    @Column(name = "icon_url", type = "VARCHAR", length = "255")
    private String iconUrl;

    /**
     * This is the only column marked nullable. fromJson still stores "" when "bigimage" is absent,
     * because optString falls back to an empty string.
     */
    @Column(name = "big_img_url", type = "VARCHAR", length = "255", nullable = true)
    private String bigImgUrl;

    @Column(name = "url", type = "VARCHAR", length = "255")
    private String url;

    @Column(name = "btn_text", type = "VARCHAR", length = "16")
    private String buttonText;

    /**
     * fromJson never sets this field and no setter exists, so ads built from JSON keep 0 here.
     */
    @Column(name = "click_delay", type = "INTEGER")
    private int clickDelaySeconds;

    /**
     * The initial 1 lasts only for instances not built by fromJson. That method always overwrites
     * it with optInt("ot"), which yields 0 when the key is absent.
     */
    @Column(name = "open_type", type = "INTEGER")
    private int openType = 1;

    /**
     * Filled from the "lm" key. There is no public getter.
     */
    @Column(name = "traffic_type", type = "INTEGER")
    private int trafficType;

    /**
     * tracking ad displayed times
     */
    @Column(name = "displayed_times", type = "INTEGER")
    private int displayedTimes;

    /**
     * wether to report url tracking
     */
    @Column(name = "need_report_url_tracking", type = "INTEGER")
    private boolean needReportUrlTracking;

    public final int getAdId() {
        return adId;
    }

    private void setAdId(final int adId) {
        this.adId = adId;
    }

    public final String getPackageName() {
        return packageName;
    }

    private void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    public final String getTitle() {
        return title;
    }

    private void setTitle(final String title) {
        this.title = title;
    }

    public final String getShortDesc() {
        return shortDesc;
    }

    private void setShortDesc(final String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public final String getIconUrl() {
        return iconUrl;
    }

    private void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    private void setBigImgUrl(final String bigImgUrl) {
        this.bigImgUrl = bigImgUrl;
    }

    public final String getUrl() {
        return url;
    }

    private void setUrl(final String url) {
        this.url = url;
    }

    public final String getButtonText() {
        return buttonText;
    }

    private void setButtonText(final String buttonText) {
        this.buttonText = buttonText;
    }

    public final int getClickDelaySeconds() {
        return clickDelaySeconds;
    }

    public final int getOpenType() {
        return openType;
    }

    private void setOpenType(final int openType) {
        this.openType = openType;
    }

    private void setTrafficType(final int trafficType) {
        this.trafficType = trafficType;
    }

    public final int getDisplayedTimes() {
        return displayedTimes;
    }

    /**
     * Public so the display count can change after the ad is loaded. fromJson leaves it at 0.
     */
    public final void setDisplayedTimes(final int displayedTimes) {
        this.displayedTimes = displayedTimes;
    }

    public final boolean isNeedReportUrlTracking() {
        return needReportUrlTracking;
    }

    private void setNeedReportUrlTracking(final boolean needReportUrlTracking) {
        this.needReportUrlTracking = needReportUrlTracking;
    }

    /**
     * Server keys differ from field names: "ot" goes to openType, "lm" to trafficType, "btext" to
     * buttonText, "icon" to iconUrl and "nr" to the tracking flag. optInt and optString fall back
     * to 0 and "" for missing keys, so a partial object still yields an AdInfo with those
     * defaults.
     */
    public static AdInfo fromJson(final JSONObject jsonAd) {
        final AdInfo adInfo = new AdInfo();
        adInfo.setAdId(jsonAd.optInt("adid"));
        adInfo.setPackageName(jsonAd.optString("pkg"));
        adInfo.setOpenType(jsonAd.optInt("ot"));
        adInfo.setUrl(jsonAd.optString("adurl"));
        adInfo.setTrafficType(jsonAd.optInt("lm"));
        adInfo.setTitle(jsonAd.optString("title"));
        adInfo.setIconUrl(jsonAd.optString("icon"));
        adInfo.setButtonText(jsonAd.optString("btext"));
        adInfo.setBigImgUrl(jsonAd.optString("bigimage"));
        adInfo.setShortDesc(jsonAd.optString("shortdesc"));

        // Tracking is on only when optInt reads the value as 1. A value of 0, any other number or
        // a missing key gives false.
        adInfo.setNeedReportUrlTracking(jsonAd.optInt("nr") == 1);

        // The creation time is the device's wall-clock millis at parse time, not a value from the
        // server.
        adInfo.setCreateTime(System.currentTimeMillis());

        return adInfo;
    }

    @Override
    public String toString() {
        // Unlike the other entities, no class name precedes the brace. BaseEntity.toString appends
        // createTime and the closing brace.
        return String.format(
                "{ adid=%s, pkg=%s, title=%s, shortDesc=%s, iconUrl=%s, bigImgUrl=%s, " +
                        "url=%s, buttonText=%s, clickDelaySeconds=%s, openType=%s, trafficType=%s, " +
                        "displayedTimes=%s, needReportUrlTracking=%s, %s",
                adId, packageName, title, shortDesc, iconUrl, bigImgUrl,
                url, buttonText, clickDelaySeconds, openType, trafficType,
                displayedTimes, needReportUrlTracking, super.toString());
    }

}
