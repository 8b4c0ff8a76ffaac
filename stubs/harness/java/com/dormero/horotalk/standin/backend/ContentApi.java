/*
 * Part of the stand-in for the app's backend servers: content. The daily horoscope content for the
 * news tab (HoroDailyList at /horo/daily; the items are BackendState.daily, seeded in SeedData),
 * and the files kept from uploads (and the seeded pictures), served back under /uploads/.
 */
package com.dormero.horotalk.standin.backend;

import com.dormero.horotalk.standin.backend.BackendState.DailyItem;
import com.dormero.horotalk.standin.backend.BackendState.Upload;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ContentApi {

    private ContentApi() {
    }

    public static void register(Router r) {
        r.register("/horo/daily", ContentApi::daily)
                .registerPrefix("/uploads/", ContentApi::file);
    }

    /** HoroDailyList: subject, detail, image, file, content_status, content_type ("vdo" plays). */
    static Object daily(Request q, BackendState s) {
        List<Json> list = new ArrayList<>();
        for (DailyItem item : s.daily) {
            list.add(Json.of("subject", item.subject, "detail", item.detail, "image", item.image, "file", item.file,
                    "content_status", item.status, "content_type", item.type));
        }
        return Json.ok().with("horo_daily", list);
    }

    static Object file(Request q, BackendState s) {
        Upload upload = s.uploads.get(q.path);
        if (upload == null) {
            return new Json.Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String type = upload.contentType == null || upload.contentType.endsWith("octet-stream")
                ? URLConnection.guessContentTypeFromName(upload.path) : upload.contentType;
        return new Json.Raw(200, type == null ? "application/octet-stream" : type, upload.bytes);
    }
}
