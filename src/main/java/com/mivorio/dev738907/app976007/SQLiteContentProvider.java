/*
 * Abstract content provider base holding a per-thread Boolean, null on each thread until set.
 */
package com.mivorio.dev738907.app976007;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionActive =
            new ThreadLocal<Boolean>();
}
