// Stand-in for an obfuscated listener type of the Google Cast SDK, with only the members that
// com.google.android.gms.cast.zzbd (in src/main/java) calls.
package com.google.android.gms.cast;

interface zzp {
    void zza();

    void zzb(int code);
}
