// Part of the replacement server (see ReplacementServer). Stands in for the points server that the
// app's MoneyApi calls at https://www.points-service.example/api (token in ?access_token=): points,
// the achievement list, bonus and coupon redemption, invoice submit and upload, the member's
// carrier, new-badge counts, and subscriptions, which are always unpaid. The achievements,
// coupons, points per invoice and the store's items come from stubs/server/points.json.
package replacementserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Points {
    private final Members members;
    private final Map<String, Object> data;

    Points(Members members, Map<String, Object> data) {
        this.members = members;
        this.data = data;
    }

    void serve(Call c) throws IOException {
        Members.Member m = members.byToken(c.param("access_token"));
        if (m == null) {
            c.json(401, Cloud.error(401, "Authorization Required"));
            return;
        }
        String route = c.method + " " + c.path;
        synchronized (members) {
            switch (route) {
                case "POST /api/bonus": bonus(c, m); break;
                case "GET /api/points": c.json(200, Json.obj("point", m.points)); break;
                case "GET /api/achievements": achievements(c, m); break;
                case "GET /api/carrier":
                    c.json(200, Json.obj("mobile_code", m.mobileCode, "verify_code", m.verifyCode));
                    break;
                case "GET /api/subscriptions":
                    // Nothing is ever bought here: every member is unsubscribed.
                    c.json(200, Json.obj("statusCode", 200, "serials", new ArrayList<>()));
                    break;
                case "POST /api/invoice/submit": submitInvoice(c, m); break;
                case "POST /api/invoice/upload": uploadInvoice(c, m); break;
                case "GET /api/badges": badges(c); break;
                default: c.json(404, Cloud.error(404, "no such endpoint"));
            }
        }
    }

    /** An achievement or coupon code: its points once per member, else 403. */
    private void bonus(Call c, Members.Member m) throws IOException {
        String code = c.param("code").toUpperCase();
        Map<String, Object> found = null;
        String kind = "";
        for (Object a : Json.list(data.get("achievements"))) {
            if (Json.str(Json.map(a), "id").equalsIgnoreCase(code)) { found = Json.map(a); kind = "成就"; }
        }
        for (Object a : Json.list(data.get("coupons"))) {
            if (Json.str(Json.map(a), "code").equalsIgnoreCase(code)) { found = Json.map(a); kind = "序號"; }
        }
        if (found == null) {
            c.text(403, "text/plain", "查無此代碼：" + code);
        } else if (!m.redeemedCodes.add(code)) {
            c.text(403, "text/plain", "此" + kind + "已領取過：" + Json.str(found, "title"));
        } else {
            long point = Json.num(found, "point");
            m.points += point;
            c.text(200, "text/plain", kind + "「" + Json.str(found, "title") + "」獲得 " + point + " 點，目前共 " + m.points + " 點");
        }
    }

    /** The achievements in the shape of the app's ShopItem, with this member's use count. */
    private void achievements(Call c, Members.Member m) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Object o : Json.list(data.get("achievements"))) {
            Map<String, Object> a = Json.map(o);
            String id = Json.str(a, "id");
            list.add(Json.obj("id", id, "title", Json.str(a, "title"), "commit", Json.str(a, "commit"),
                    "point", Json.str(a, "point"), "unit", Json.str(a, "unit"),
                    "person_use_times", "1", "used_times", m.redeemedCodes.contains(id.toUpperCase()) ? "1" : "0",
                    "status", Json.str(a, "status"), "app_path", Json.str(a, "app_path"),
                    "img_dark", Json.str(a, "img_dark"), "img_light", Json.str(a, "img_light"),
                    "command", Json.str(a, "command")));
        }
        c.json(200, list);
    }

    /** A scanned invoice QR code: the points for an invoice the member has not brought before. */
    private void submitInvoice(Call c, Members.Member m) throws IOException {
        String qr = c.param("qrcode");
        if (!qr.matches("[A-Za-z]{2}\\d{8}.*")) {
            c.json(400, Json.obj("statusCode", 400, "message", "qrcode is no invoice QR code"));
            return;
        }
        int point = 0;
        if (m.invoiceNumbers.add(qr.substring(0, 10).toUpperCase())) {
            point = (int) Json.num(data, "pointsPerInvoice");
            m.points += point;
        }
        c.json(200, Json.obj("point", point));
    }

    /** A synced e-invoice with its detail, kept with the member; it earns no points. */
    private void uploadInvoice(Call c, Members.Member m) throws IOException {
        String number = c.param("inv_num").toUpperCase();
        if (!number.matches("[A-Z]{2}\\d{8}")) {
            c.json(400, Json.obj("statusCode", 400, "message", "inv_num is required"));
            return;
        }
        if (m.invoiceNumbers.add(number)) {
            m.uploadedInvoices.add(Json.obj("inv_num", number, "inv_date", c.param("inv_date"),
                    "amount", c.param("amount"), "seller_ban", c.param("seller_ban"),
                    "seller_name", c.param("seller_name"), "barcode", c.param("barcode"),
                    "detail", c.param("detail")));
        }
        c.json(200, Json.obj("statusCode", 200));
    }

    /** How many items the store, the pay centre and the achievement list hold. */
    private void badges(Call c) throws IOException {
        c.json(200, Json.obj("statusCode", "200",
                "market", count(Json.list(data.get("market")).size()),
                "pay_center", count(Json.list(data.get("pay_center")).size()),
                "achievement", count(Json.list(data.get("achievements")).size())));
    }

    private static Map<String, Object> count(int items) {
        return Json.obj("new_item", items, "old_item", 0);
    }
}
