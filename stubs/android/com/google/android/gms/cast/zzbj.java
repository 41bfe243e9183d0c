// Stand-in for an obfuscated class of the Google Cast SDK, with only the member that
// com.google.android.gms.cast.zzbd (in src/main/java) touches.
package com.google.android.gms.cast;

class zzbj {
    zzbk zza;
}
