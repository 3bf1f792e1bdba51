/*
 * Stand-in for apps.vendor.example: the app catalogue (GET /api/app-catalog/v1) read from
 * catalog-seed.json beside the seed file. -Dstandin.catalog.down=true makes it answer 503.
 * Part of the stand-in, not the real service.
 */
package standin.server;

import java.nio.file.Files;

import org.json.JSONObject;

final class CatalogApi implements StandInServer.Area {
    @Override
    public boolean handle(Request request) throws Exception {
        if (!request.is("GET", "apps.vendor.example", "/api/app-catalog/v1")) return false;
        if (Boolean.getBoolean("standin.catalog.down")) {
            throw new Request.Failure(503, "UNAVAILABLE", "Каталог временно недоступен");
        }
        request.ok(new JSONObject(Files.readString(
                ServerState.seedFile().resolveSibling("catalog-seed.json"))));
        return true;
    }
}
