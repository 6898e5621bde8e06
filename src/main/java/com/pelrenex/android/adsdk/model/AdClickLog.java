/*
 * A row of the ad_click_log table. Each @Column gives a field's column name, SQL type and length,
 * and the creation time comes from BaseEntity.
 */
package com.pelrenex.android.adsdk.model;

import com.pelrenex.android.adsdk.db.Column;
import com.pelrenex.android.adsdk.db.Table;

@Table(tableName = "ad_click_log")
public class AdClickLog extends BaseEntity {

    @Column(name = "adid", type = "INTEGER")
    private int adId;

    @Column(name = "apid", type = "INTEGER")
    private int apId;

    @Column(name = "pkg", type = "VARCHAR", length = "32")
    private String packageName;

    public final int getAdId() {
        return adId;
    }

    public final void setAdId(final int adId) {
        this.adId = adId;
    }

    public final int getApId() {
        return apId;
    }

    public final void setApId(final int apId) {
        this.apId = apId;
    }

    public final void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        // This opens a brace that BaseEntity.toString closes. For example, adId 3, apId 7 and pkg
        // "a.b" print as "AdClickLog { adid=3, apid=7, adPkg=a.b, createTime=0 }" when ctime is 0.
        return String.format("AdClickLog { adid=%s, apid=%s, adPkg=%s, %s", adId, apId, packageName, super.toString());
    }

}
