// Stand-in for the other apps a phone has installed: a few ordinary apps, each with one launcher
// activity, which the package manager lists beside the app itself.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import org.robolectric.shadows.ShadowPackageManager;

final class OtherApps {
    private OtherApps() {
    }

    static void install(Application app) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        String[][] apps = {{"com.android.camera2", "Камера"}, {"com.android.contacts", "Контакты"},
                {"com.android.deskclock", "Часы"}};
        for (String[] other : apps) {
            ComponentName main = new ComponentName(other[0], other[0] + ".Main");
            ActivityInfo activity = packages.addActivityIfNotPresent(main);
            activity.nonLocalizedLabel = other[1];
            packages.addIntentFilterForActivity(main, launcher);
        }
    }
}
