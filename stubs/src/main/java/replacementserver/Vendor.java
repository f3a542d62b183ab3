// Part of the replacement server (see ReplacementServer). Stands in for the vendor's server at
// http://updates.vendor-site.example (main.updateUrl): the product-key check, always refused; the
// vendor's messages; and the latest version per package. Messages and versions come from
// stubs/server/vendor.json.
package replacementserver;

import java.io.IOException;
import java.util.Map;

final class Vendor {
    private final Map<String, Object> data;

    Vendor(Map<String, Object> data) {
        this.data = data;
    }

    void serve(Call c) throws IOException {
        String route = c.method + " " + c.path;
        if (route.equals("POST /product/check")) {
            // No product key is confirmed here.
            c.json(403, Json.obj("error", "no product key for " + c.param("package") + " on this device"));
        } else if (route.equals("GET /messages")) {
            Map<String, Object> m = Json.map(data.get("messages"));
            c.json(200, Json.obj("box", Json.str(m, "box"), "message", Json.str(m, "message"),
                    "error", Json.str(m, "error"), "toast", Json.str(m, "toast"), "url", Json.str(m, "url")));
        } else if (route.equals("GET /version")) {
            Object version = Json.map(data.get("versions")).get(c.param("package"));
            if (version == null) c.json(404, Json.obj("error", "unknown package " + c.param("package")));
            else c.json(200, Json.obj("version", version.toString()));
        } else {
            c.json(404, Json.obj("error", "no such endpoint"));
        }
    }
}
