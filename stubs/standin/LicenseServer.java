// Stand-in for the licence and payment server, which cannot be had here. It answers the licence
// client's signed POST requests on this machine: every activation, trial and heartbeat request is
// refused; one pay package is offered, and a payment order is created but is never paid. The
// client reaches it through the system property qiangu.license.url (see README).
package standin;

import fi.iki.elonen.NanoHTTPD;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseServer extends NanoHTTPD {
    private final AtomicInteger orders = new AtomicInteger();

    public LicenseServer() {
        super("127.0.0.1", 0);
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        JSONObject answer = new JSONObject();
        try {
            session.parseBody(files);
            JSONObject request = new JSONObject(files.getOrDefault("postData", "{}"));
            switch (request.optString("action")) {
                case "pay_create":
                    String tradeNo = "standin-" + orders.incrementAndGet();
                    answer.put("ok", true).put("order", new JSONObject()
                            .put("out_trade_no", tradeNo)
                            .put("qr_code", "standin:pay:" + tradeNo)
                            .put("package_code", request.optString("package_code")));
                    break;
                case "pay_packages":
                    answer.put("ok", true).put("pay_types", new JSONArray().put(1).put(2)).put("default_pay_type", 1)
                            .put("packages", new JSONArray().put(new JSONObject().put("code", "month").put("title", "30 days")
                                    .put("days", 30).put("price_yuan", "9.90")
                                    .put("expires_at", System.currentTimeMillis() + 7L * 86_400_000L)));
                    break;
                case "pay_query":
                    answer.put("ok", true).put("paid", false).put("message", "unpaid");
                    break;
                default:
                    answer.put("ok", false).put("message", "refused");
            }
        } catch (Exception e) {
            try {
                answer.put("ok", false).put("message", "refused");
            } catch (JSONException ignored) {
            }
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
    }
}
