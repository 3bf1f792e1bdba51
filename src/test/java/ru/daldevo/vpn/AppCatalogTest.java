/*
 * Loads the app catalogue from the test server and checks that the built-in list replaces it when
 * the server is down. It then renders cards on a Robolectric activity and follows one tap to the
 * intent it starts. Both tests go through AppCatalogRepository. The server is started once per
 * class and shared.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The app catalogue from the stand-in apps.vendor.example, its fallback and its cards. */
@RunWith(RobolectricTestRunner.class)
public class AppCatalogTest {
    @BeforeClass
    public static void server() throws Exception {
        // Started once for the whole class, before any test.
        StandInServer.start();
    }

    @Test
    public void listsTheServersEntriesOrTheBuiltInOneWhenTheServerIsDown() {
        AppCatalogRepository.Result result = AppCatalogRepository.loadOrBuiltIn();
        // With the server up, the result is marked fresh and lists the server's three entries in
        // the order given.
        assertTrue(result.fresh);
        assertEquals(List.of("gans-vpn", "vendor-notes", "vendor-reader"), ids(result.entries));
        // The property is set only around the second load and cleared in finally. Later loads and
        // other tests in the same JVM still see the server up, even if the load throws.
        System.setProperty("standin.catalog.down", "true");
        try {
            result = AppCatalogRepository.loadOrBuiltIn();
        } finally {
            System.clearProperty("standin.catalog.down");
        }
        assertFalse(result.fresh);
        // In the fallback, fresh is false and only the single built-in entry remains.
        assertEquals(List.of("gans-vpn"), ids(result.entries));
    }

    @Test
    public void cardsRenderAndATapOpensGooglePlay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        activity.setContentView(container);
        // Renders the first built-in entry together with a Google Play entry, so that both kinds
        // of card share one container.
        new AppCatalogViews(activity).render(container, List.of(AppCatalogRepository.builtIn().get(0),
                new AppCatalogPolicy.Entry("notes", "Заметки", "Example Apps", "Списки дел",
                        AppCatalogPolicy.Kind.GOOGLE_PLAY, "com.example.notes")));
        assertTrue(MainActivityTest.screen(activity).contains("Официальное приложение GANS VPN для Android."));
        // The tap looks the button up by its visible label.
        MainActivityTest.tap(activity, "Открыть в Google Play");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The intent is pinned to the Play Store package. Its data is the details URL built from
        // the entry's destination, which is the package name.
        assertEquals("com.android.vending", started.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.notes", started.getDataString());
    }

    private static List<String> ids(List<AppCatalogPolicy.Entry> entries) {
        List<String> ids = new ArrayList<>();
        for (AppCatalogPolicy.Entry entry : entries) ids.add(entry.id);
        return ids;
    }
}
