// Stand-in for an obfuscated class of the Google Cast SDK, with only the members that
// com.google.android.gms.cast.zzbd (in src/main/java) touches.
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.List;

class zzbk {
    int zzz;
    final List<zzp> zzy = new ArrayList<zzp>();

    static void access$6900(zzbk target, boolean value) {
    }

    static void access$7000(zzbk target, boolean value) {
    }

    void zzV() {
    }
}
