/*
 * Looks up the self table in the application database and wraps a profile record for the given
 * user id over it. The private constructor does the lookup, and the public one chains to it before
 * building the record.
 */
package com.talsatix;

import android.support.annotation.Nullable;

import com.talsatix.db.SelfTable;

public final class SelfRecordHolder {
    @Nullable
    private SelfTable selfTable;
    @Nullable
    private UserProfileRecord selfRecord;

    private SelfRecordHolder() {
        selfTable = (SelfTable) KandyApplication.getInstance().getDataBase().getTable("SelfTable");
    }

    public SelfRecordHolder(UserId userId) {
        this();
        selfRecord = new UserProfileRecord(selfTable, userId);
    }

    @Nullable
    public final UserProfileRecord getSelfRecord() {
        return selfRecord;
    }
}
