/*
 * Checks which catalogue entries AppCatalogPolicy.checked accepts, and which external site links
 * safeExternalSite allows. The card test builds entries that differ in one field at a time from a
 * valid Google Play card, and expects IllegalArgumentException for each refused one. The site test
 * expects exactly one accepted https page and a refusal for every variant of scheme, path, host,
 * user info or port.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which catalogue cards and destinations are accepted. */
public class AppCatalogPolicyTest {
    @Test
    public void cardsKeepTheFirstPartyIdAndValidDestinations() {
        AppCatalogPolicy.Entry play = entry("notes", AppCatalogPolicy.Kind.GOOGLE_PLAY, "com.example.notes");
        // assertSame shows that checked hands back the entry it was given rather than a copy.
        assertSame(play, AppCatalogPolicy.checked(play));
        // These refused entries cover the id "gans-vpn" with the OFFICIAL_SITE kind, the
        // GANS_RELEASE kind under another id, a Google Play destination with no dot, an id with an
        // upper-case letter, and a title ending in a line break.
        refused(entry("gans-vpn", AppCatalogPolicy.Kind.OFFICIAL_SITE, "https://example.org/"));
        refused(entry("gans", AppCatalogPolicy.Kind.GANS_RELEASE, "gans-vpn"));
        refused(entry("notes", AppCatalogPolicy.Kind.GOOGLE_PLAY, "notes"));
        refused(entry("Notes", AppCatalogPolicy.Kind.GOOGLE_PLAY, "com.example.notes"));
        refused(new AppCatalogPolicy.Entry("notes", "Заметки\n", "Example", "Списки",
                AppCatalogPolicy.Kind.GOOGLE_PLAY, "com.example.notes"));
    }

    @Test
    public void externalSitesArePlainHttpsPagesOnPublicHosts() {
        assertTrue(AppCatalogPolicy.safeExternalSite("https://reader.example.org/download"));
        assertFalse(AppCatalogPolicy.safeExternalSite("http://reader.example.org/"));
        // The path differs from the accepted case only by an upper-case .APK ending, so that check
        // has to ignore case.
        assertFalse(AppCatalogPolicy.safeExternalSite("https://reader.example.org/App.APK"));
        assertFalse(AppCatalogPolicy.safeExternalSite("https://play.google.com/store"));
        assertFalse(AppCatalogPolicy.safeExternalSite("https://router.local/"));
        assertFalse(AppCatalogPolicy.safeExternalSite("https://10.0.0.1/"));
        assertFalse(AppCatalogPolicy.safeExternalSite("https://user@reader.example.org/"));
        assertFalse(AppCatalogPolicy.safeExternalSite("https://reader.example.org:8443/"));
        // The backslash before the @ makes the host ambiguous: it reads differently depending on
        // whether the backslash is taken as a path separator.
        assertFalse(AppCatalogPolicy.safeExternalSite("https://reader.example.org\\@evil.example/"));
    }

    private static AppCatalogPolicy.Entry entry(String id, AppCatalogPolicy.Kind kind, String destination) {
        // Fixed title, developer and description, so that in refused cases only the id, kind or
        // destination can be what trips the check.
        return new AppCatalogPolicy.Entry(id, "Заметки", "Example Apps", "Списки дел", kind, destination);
    }

    private static void refused(AppCatalogPolicy.Entry entry) {
        // The id is put into the failure message, so the entry that was wrongly accepted can be
        // named.
        assertThrows("accepted " + entry.id, IllegalArgumentException.class, () -> AppCatalogPolicy.checked(entry));
    }
}
