// Part of the replacement server (see ReplacementServer). Stands in for the news feed at
// https://www.budget-site.example/a/today?os=android&type=free|ex and the pictures it names
// (/a/img/<file>, from stubs/server/img). The items come from stubs/server/news.json; an item
// lists the feed types it belongs to, and the feed is ordered newest first.
package replacementserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class News {
    private final List<Object> items;
    private final Path images;

    News(List<Object> items, Path images) {
        this.items = items;
        this.images = images;
    }

    void serve(Call c) throws IOException {
        if (c.method.equals("GET") && c.path.equals("/a/today")) {
            today(c);
        } else if (c.method.equals("GET") && c.path.matches("/a/img/[A-Za-z0-9_.-]+\\.png")) {
            Path file = images.resolve(c.path.substring("/a/img/".length()));
            if (Files.isRegularFile(file)) c.send(200, "image/png", Files.readAllBytes(file));
            else c.json(404, Cloud.error(404, "no such picture"));
        } else {
            c.json(404, Cloud.error(404, "no such endpoint"));
        }
    }

    /** {"contents": "<JSON array of {title, img, link, pubDate}>"}, as the app reads it. */
    private void today(Call c) throws IOException {
        String type = c.param("type");
        List<Map<String, Object>> feed = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> item = Json.map(o);
            if (type.isEmpty() || Json.list(item.get("types")).contains(type)) {
                feed.add(Json.obj("title", Json.str(item, "title"), "img", Json.str(item, "img"),
                        "link", Json.str(item, "link"), "pubDate", Json.str(item, "pubDate")));
            }
        }
        // pubDate is "yyyy/MM/dd HH:mm", so text order is time order.
        feed.sort((a, b) -> Json.str(b, "pubDate").compareTo(Json.str(a, "pubDate")));
        c.json(200, Json.obj("contents", Json.write(feed)));
    }
}
