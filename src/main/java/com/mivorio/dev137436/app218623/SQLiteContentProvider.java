/*
 * Abstract ContentProvider base holding a per-thread in-transaction flag.
 */
package com.mivorio.dev137436.app218623;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
