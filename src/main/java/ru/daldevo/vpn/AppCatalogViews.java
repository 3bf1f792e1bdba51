/*
 * Renders one card per catalog entry into a container and wires each card's button to an external
 * destination. render runs AppCatalogPolicy.checked again on each entry and silently skips any it
 * rejects, then chooses the note text and button action by kind. Play cards go through openPlay,
 * while site and release cards go through openBrowser, and failures appear as a long toast on the
 * activity.
 */
package ru.daldevo.vpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.URI;
import java.util.List;

final class AppCatalogViews {
    /**
     * Release cards ignore entry.destination and always open this fixed page.
     */
    private static final String NERLO_DOWNLOAD_PAGE = "https://apps.vendor.example/apps/gans-vpn";
    private final Activity activity;
    private final StoreViews ui;

    AppCatalogViews(Activity activity) {
        this.activity = activity;
        this.ui = new StoreViews(activity);
    }

    void render(LinearLayout container, List<AppCatalogPolicy.Entry> entries) {
        for (AppCatalogPolicy.Entry entry : entries) {
            try {
                // Checking again here filters lists from any source, not only those produced by
                // parse.
                AppCatalogPolicy.checked(entry);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            LinearLayout card = ui.card(container);
            ui.text(card, entry.title, 20, StoreViews.INK, true, 0);
            ui.text(card, entry.publisher, 13, StoreViews.MUTED, false, 4);
            ui.text(card, entry.description, 15, StoreViews.MUTED, false, 11);
            switch (entry.kind) {
                case GANS_RELEASE:
                    ui.text(card, "Официальное приложение GANS VPN для Android.",
                            13, StoreViews.MUTED, false, 9);
                    ui.button(card, "Страница загрузки", false, true,
                            () -> openBrowser(NERLO_DOWNLOAD_PAGE), 7);
                    break;
                case GOOGLE_PLAY:
                    ui.text(card, "Установка выполняется в Google Play с вашим подтверждением.",
                            13, StoreViews.MUTED, false, 9);
                    ui.button(card, "Открыть в Google Play", false, true,
                            () -> openPlay(entry.destination), 13);
                    break;
                case OFFICIAL_SITE:
                    ui.text(card, "Внешний сайт: "
                                    + URI.create(entry.destination).getHost()
                                    + ". Проверьте издателя перед загрузкой.",
                            13, StoreViews.MUTED, false, 9);
                    ui.button(card, "Открыть сайт в браузере", false, true,
                            () -> openBrowser(entry.destination), 13);
                    break;
            }
        }
    }

    /**
     * First pins the intent to the Play Store package; if that is not installed, the same URI is
     * retried without a package so any handler can take it, and a toast appears only when both
     * attempts fail.
     */
    private void openPlay(String packageName) {
        String uri = AppCatalogPolicy.playUrl(packageName);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        market.setPackage("com.android.vending");
        try {
            activity.startActivity(market);
        } catch (ActivityNotFoundException ignored) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            } catch (ActivityNotFoundException fallbackError) {
                showError("Не найдены Google Play и браузер.");
            }
        }
    }

    private void openBrowser(String value) {
        // A rejected value is never handed to an intent; the check also covers the fixed release
        // page.
        if (!AppCatalogPolicy.safeExternalSite(value)) {
            showError("Ссылка отклонена: откройте каталог позже.");
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
        } catch (ActivityNotFoundException e) {
            showError("Не найден браузер для открытия ссылки.");
        }
    }

    private void showError(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
