/*
 * Keeps the configuration passed in, alongside the b0_2 value that j0_2.b("common") returns when
 * the holder is constructed.
 */
package app.core;

import com.google.android.gms.internal.mlkit_common.b0_2;
import com.google.android.gms.internal.mlkit_common.j0_2;

import fk.h_2;

public final class ComponentHolder {
    public final h_2 config;
    public final b0_2 handle;

    public ComponentHolder(h_2 config) {
        b0_2 common = j0_2.b("common");
        this.config = config;
        handle = common;
    }
}
