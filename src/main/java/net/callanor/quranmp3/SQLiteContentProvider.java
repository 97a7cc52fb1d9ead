/*
 * Abstract ContentProvider base holding one per-thread Boolean field, inTransaction.
 */
package net.callanor.quranmp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
