package com.talsatix.db;

import java.util.List;

/**
 * Result of a database action that finishes asynchronously: success with the affected key or row
 * ids, or an error code with its message.
 */
public interface DatabaseAsyncActionListener {

    void dbActionCompletedSuccess(String success);

    void dbActionCompletedSuccess(List<Long> rowIds);

    void dbActionCompletedError(int errorCode, String msg);
}
