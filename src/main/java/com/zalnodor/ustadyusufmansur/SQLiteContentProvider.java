/*
 * An abstract content provider base that holds one ThreadLocal Boolean, so each thread calling the
 * provider sees its own value.
 */
package com.zalnodor.ustadyusufmansur;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    // Per-thread state flag.
    private final ThreadLocal<Boolean> transactionState = new ThreadLocal<>();

}
