/*
 * Turns boot-completed and package-replaced broadcasts into VpnAutoConnect restore calls carrying
 * the matching trigger; any other action is ignored.
 */
package ru.daldevo.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AutoConnectReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent incoming) {
        // Guards the cast below; a null intent, or an application context that is not a
        // NerloApplication, returns without doing anything.
        if (incoming == null || !(context.getApplicationContext() instanceof NerloApplication)) {
            return;
        }
        String action = incoming.getAction();
        AutoConnectPolicy.Trigger trigger;
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            trigger = AutoConnectPolicy.Trigger.BOOT_COMPLETED;
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            trigger = AutoConnectPolicy.Trigger.PACKAGE_REPLACED;
        } else {
            return;
        }
        VpnAutoConnect.restore((NerloApplication) context.getApplicationContext(), trigger);
    }
}
