// Part of the replacement server (see ReplacementServer). Stands in for the Ministry of Finance
// e-invoice API at https://api.einvoice.nat.gov.tw: /PB2CAPIVAN/invServ/InvServ (carrierInvChk,
// carrierInvDetail) and /PB2CAPIVAN/invapp/InvApp (qryInvDetail, QryWinningList), parameters in
// the query string or a form body. Everything comes from stubs/server/einvoice.json: the carriers
// with their verify codes, the invoices and the winning numbers. Invoice dates there are given as
// days before today and winning lists as draws back from the newest one, so the data stays inside
// the ranges the app asks for whatever the date.
//
// Codes: 200 done; 903 a parameter is missing or malformed; 904 no such invoice or term;
// 919 wrong carrier number or verify code; 998 unknown action.
package replacementserver;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class EInvoice {
    private static final DateTimeFormatter SLASHED = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final Map<String, Object> data;

    EInvoice(Map<String, Object> data) {
        this.data = data;
    }

    void serve(Call c) throws IOException {
        String action = c.param("action");
        if (c.path.equals("/PB2CAPIVAN/invServ/InvServ") && action.equals("carrierInvChk")) {
            carrierList(c);
        } else if (c.path.equals("/PB2CAPIVAN/invServ/InvServ") && action.equals("carrierInvDetail")) {
            carrierDetail(c);
        } else if (c.path.equals("/PB2CAPIVAN/invapp/InvApp") && action.equals("qryInvDetail")) {
            qrDetail(c);
        } else if (c.path.equals("/PB2CAPIVAN/invapp/InvApp") && action.equals("QryWinningList")) {
            winningList(c);
        } else if (c.path.startsWith("/PB2CAPIVAN/")) {
            c.json(200, reply(998, "不支援的 action：" + action));
        } else {
            c.json(404, reply(404, "no such endpoint"));
        }
    }

    /** carrierInvChk: the carrier's invoices from startDate to endDate (yyyy/MM/dd, inclusive). */
    private void carrierList(Call c) throws IOException {
        if (!knownCarrier(c)) {
            c.json(200, reply(919, "載具號碼或驗證碼錯誤"));
            return;
        }
        LocalDate start, end;
        try {
            start = LocalDate.parse(c.param("startDate"), SLASHED);
            end = LocalDate.parse(c.param("endDate"), SLASHED);
        } catch (DateTimeParseException e) {
            c.json(200, reply(903, "startDate 與 endDate 須為 yyyy/MM/dd"));
            return;
        }
        List<Object> details = new ArrayList<>();
        for (Object o : Json.list(data.get("invoices"))) {
            Map<String, Object> inv = Json.map(o);
            LocalDate date = date(inv);
            if (ofCarrier(inv, c) && !date.isBefore(start) && !date.isAfter(end)) {
                long time = date.atTime(LocalTime.NOON).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                details.add(Json.obj("rowNum", details.size() + 1, "invNum", Json.str(inv, "invNum"),
                        "cardType", Json.str(inv, "cardType"), "cardNo", Json.str(inv, "cardNo"),
                        "sellerName", Json.str(inv, "sellerName"), "invStatus", "已確認",
                        "invDonatable", false, "amount", String.valueOf(amount(inv)), "invPeriod", term(date),
                        "donateMark", 0, "sellerBan", Json.str(inv, "sellerBan"),
                        "sellerAddress", Json.str(inv, "sellerAddress"), "invoiceTime", Json.str(inv, "time"),
                        "invDate", Json.obj("time", time)));
            }
        }
        Map<String, Object> r = reply(200, "執行成功");
        r.put("onlyWinningInv", "N");
        r.put("details", details);
        c.json(200, r);
    }

    /** carrierInvDetail: the items of one of the carrier's invoices. */
    private void carrierDetail(Call c) throws IOException {
        if (!knownCarrier(c)) {
            c.json(200, reply(919, "載具號碼或驗證碼錯誤"));
            return;
        }
        Map<String, Object> inv = invoice(c.param("invNum"));
        if (inv == null || !ofCarrier(inv, c)) c.json(200, reply(904, "查無此發票：" + c.param("invNum")));
        else c.json(200, detail(inv));
    }

    /** qryInvDetail: the items of an invoice, by its number and the random number on its QR code. */
    private void qrDetail(Call c) throws IOException {
        if (c.param("invNum").isEmpty() || c.param("randomNumber").isEmpty()) {
            c.json(200, reply(903, "invNum 與 randomNumber 為必填"));
            return;
        }
        Map<String, Object> inv = invoice(c.param("invNum"));
        if (inv == null || !Json.str(inv, "randomNumber").equals(c.param("randomNumber"))) {
            c.json(200, reply(904, "查無此發票：" + c.param("invNum")));
        } else {
            c.json(200, detail(inv));
        }
    }

    /** QryWinningList: the winning numbers of a term such as 11510 (ROC year, last month). */
    private void winningList(Call c) throws IOException {
        for (Object o : Json.list(data.get("winning"))) {
            Map<String, Object> w = Json.map(o);
            String term = drawnTerm((int) Json.num(w, "drawsBack"));
            if (!term.equals(c.param("invTerm"))) continue;
            Map<String, Object> r = reply(200, "查詢成功");
            r.put("invoYm", term);
            r.put("superPrizeNo", Json.str(w, "superPrizeNo"));
            List<Object> special = Json.list(w.get("spcPrizeNo"));
            r.put("spcPrizeNo", nth(special, 0));
            r.put("spcPrizeNo2", nth(special, 1));
            r.put("spcPrizeNo3", nth(special, 2));
            for (int k = 0; k < 10; k++) r.put("firstPrizeNo" + (k + 1), nth(Json.list(w.get("firstPrizeNo")), k));
            for (int k = 0; k < 6; k++) r.put("sixthPrizeNo" + (k + 1), nth(Json.list(w.get("sixthPrizeNo")), k));
            c.json(200, r);
            return;
        }
        c.json(200, reply(904, "查無此期別：" + c.param("invTerm")));
    }

    private Map<String, Object> detail(Map<String, Object> inv) {
        List<Object> items = new ArrayList<>();
        for (Object o : Json.list(inv.get("items"))) {
            Map<String, Object> item = Json.map(o);
            long quantity = Json.num(item, "quantity");
            long unitPrice = Json.num(item, "unitPrice");
            items.add(Json.obj("rowNum", String.valueOf(items.size() + 1), "description", Json.str(item, "description"),
                    "quantity", String.valueOf(quantity), "unitPrice", String.valueOf(unitPrice),
                    "amount", String.valueOf(quantity * unitPrice)));
        }
        LocalDate date = date(inv);
        Map<String, Object> r = reply(200, "執行成功");
        r.put("invNum", Json.str(inv, "invNum"));
        r.put("invDate", date.format(PLAIN));
        r.put("invPeriod", term(date));
        r.put("invStatus", "已確認");
        r.put("sellerName", Json.str(inv, "sellerName"));
        r.put("sellerBan", Json.str(inv, "sellerBan"));
        r.put("sellerAddress", Json.str(inv, "sellerAddress"));
        r.put("invoiceTime", Json.str(inv, "time"));
        r.put("amount", String.valueOf(amount(inv)));
        r.put("details", items);
        return r;
    }

    /** The carrier named by cardType and cardNo is in the data and cardEncrypt is its verify code. */
    private boolean knownCarrier(Call c) {
        for (Object o : Json.list(data.get("carriers"))) {
            Map<String, Object> carrier = Json.map(o);
            if (Json.str(carrier, "cardType").equals(c.param("cardType"))
                    && Json.str(carrier, "cardNo").equalsIgnoreCase(c.param("cardNo"))
                    && Json.str(carrier, "cardEncrypt").equals(c.param("cardEncrypt"))) return true;
        }
        return false;
    }

    private static boolean ofCarrier(Map<String, Object> inv, Call c) {
        return Json.str(inv, "cardType").equals(c.param("cardType")) && Json.str(inv, "cardNo").equalsIgnoreCase(c.param("cardNo"));
    }

    private Map<String, Object> invoice(String number) {
        for (Object o : Json.list(data.get("invoices"))) {
            if (Json.str(Json.map(o), "invNum").equalsIgnoreCase(number)) return Json.map(o);
        }
        return null;
    }

    private static LocalDate date(Map<String, Object> inv) {
        return LocalDate.now().minusDays(Json.num(inv, "daysAgo"));
    }

    private static long amount(Map<String, Object> inv) {
        long sum = 0;
        for (Object o : Json.list(inv.get("items"))) sum += Json.num(Json.map(o), "quantity") * Json.num(Json.map(o), "unitPrice");
        return sum;
    }

    /** The term a date belongs to: ROC year and the even month that closes its two months. */
    static String term(LocalDate date) {
        int month = date.getMonthValue() + date.getMonthValue() % 2;
        return String.format("%d%02d", date.getYear() - 1911, month);
    }

    /**
     * The term drawn `back` draws ago, 1 being the newest: each term is drawn on the 25th of the
     * odd month after it (November and December on 25 January).
     */
    static String drawnTerm(int back) {
        LocalDate today = LocalDate.now();
        YearMonth now = YearMonth.from(today);
        YearMonth lastDrawn;
        if (now.getMonthValue() % 2 == 0) lastDrawn = now.minusMonths(2);
        else lastDrawn = today.getDayOfMonth() >= 25 ? now.minusMonths(1) : now.minusMonths(3);
        YearMonth end = lastDrawn.minusMonths(2L * (back - 1));
        return String.format("%d%02d", end.getYear() - 1911, end.getMonthValue());
    }

    private static String nth(List<Object> list, int k) {
        return k < list.size() ? String.valueOf(list.get(k)) : "";
    }

    private static Map<String, Object> reply(int code, String msg) {
        return Json.obj("v", "0.3", "code", code, "msg", msg);
    }
}
