/*
 * Abstract ContentProvider base that declares only a per-thread Boolean flag.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<>();

}
