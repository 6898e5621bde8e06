/*
 * A row of the delayed_report_data table, holding a report level, a data string of up to 255
 * characters and the inherited creation time.
 */
package com.pelrenex.android.adsdk.model;

import com.pelrenex.android.adsdk.db.Column;
import com.pelrenex.android.adsdk.db.Table;

@Table(tableName = "delayed_report_data")
public class DelayedReportData extends BaseEntity {

    @Column(name = "report_level", type = "INTEGER")
    private int reportLevel;

    @Column(name = "report_data", type = "VARCHAR", length = "255")
    private String reportData;

    /**
     * No getter exists for the level, so outside this class it shows up only in toString.
     */
    public final void setReportLevel(final int reportLevel) {
        this.reportLevel = reportLevel;
    }

    public final String getReportData() {
        return reportData;
    }

    public final void setReportData(final String reportData) {
        this.reportData = reportData;
    }

    @Override
    public String toString() {
        return String.format("DelayedReportData { reportLevel=%s, reportData=%s, %s",
                reportLevel, reportData, super.toString());
    }

}
