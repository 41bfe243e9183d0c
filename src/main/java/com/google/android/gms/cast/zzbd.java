/*
 * Runnable that reports a result code to every listener in owner.zza.zzy. Code 0 sets zzz to 2,
 * calls two access methods with true, then calls zza() on each listener. Any other code sets zzz
 * to 1, passes the code to each listener's zzb, then calls zzV.
 */
package com.google.android.gms.cast;

import java.util.Iterator;

final class zzbd implements Runnable {
    private final zzbj owner;
    private final int code;

    zzbd(zzbj owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    public final void run() {
        if (code == 0) {
            owner.zza.zzz = 2;
            zzbk.access$6900(this.owner.zza, true);
            zzbk.access$7000(this.owner.zza, true);
            // The loop holds the collection's own lock, so it cannot interleave with other code
            // that synchronizes on it.
            synchronized (this.owner.zza.zzy) {
                Iterator<zzp> it = this.owner.zza.zzy.iterator();
                while (it.hasNext()) {
                    it.next().zza();
                }
            }
            return;
        }
        owner.zza.zzz = 1;
        synchronized (this.owner.zza.zzy) {
            Iterator<zzp> it2 = this.owner.zza.zzy.iterator();
            while (it2.hasNext()) {
                it2.next().zzb(this.code);
            }
        }
        this.owner.zza.zzV();
    }
}
