/*
 * Common base for the stored entities, supplying the shared ctime column.
 */
package com.pelrenex.android.adsdk.model;

import com.pelrenex.android.adsdk.db.Column;

public class BaseEntity {

    @Column(name = "ctime", type = "INTEGER")
    private long createTime;

    public final long getCreateTime() {
        return createTime;
    }

    public final void setCreateTime(final long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // Closes the brace that the subclasses' toString output opens, so they append this last.
        return String.format("createTime=%s }", createTime);
    }

}
