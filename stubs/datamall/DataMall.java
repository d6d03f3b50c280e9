/*
 * Stand-in for LTA DataMall's server, which can't be had here. A small server on the JDK's own
 * HTTP server that reads the app's json_files assets and answers what the app asks for:
 * - ltaodataservice/BusArrivalv2?BusStopCode=X: each service and direction whose route calls at X
 *   (not at its destination, unless it is a loop's first stop), with two buses computed from the
 *   current time: the first is due (StopSequence - 1) minutes from now, the next one HEADWAY
 *   minutes later, and a bus due beyond HORIZON minutes has no estimate (empty fields), as
 *   DataMall sends for a bus it cannot see. Load, Feature and Type follow the stop sequence.
 * - ltaodataservice/BusStops, BusServices, BusRoutes?$skip=N: pages of up to 500 records.
 * The app keeps its URL; the JVM's http.proxyHost and http.proxyPort route it here.
 */
package datamall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DataMall {
    static final int HEADWAY = 12, HORIZON = 15, PAGE = 500;
    static final String[] LOADS = {"SEA", "SDA", "LSD"}, TYPES = {"SD", "DD", "BD"};

    final Map<String, JSONArray> records = new HashMap<>();
    /** DestinationCode of each "ServiceNo:Direction". */
    final Map<String, String> destinations = new HashMap<>();
    final HttpServer server;

    /** Reads BusStops, BusServices and BusRoutes from jsonDir and serves them on a free port of 127.0.0.1. */
    public DataMall(String jsonDir) throws Exception {
        for (String name : new String[]{"BusStops", "BusServices", "BusRoutes"}) {
            JSONArray all = new JSONArray();
            for (Object page : (JSONArray) ((JSONObject) new JSONParser().parse(new FileReader(jsonDir + "/" + name + ".json"))).get("values"))
                all.addAll((JSONArray) ((JSONObject) page).get("value"));
            records.put(name, all);
        }
        for (Object o : records.get("BusServices")) {
            JSONObject svc = (JSONObject) o;
            destinations.put(svc.get("ServiceNo") + ":" + svc.get("Direction"), svc.get("DestinationCode").toString());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ltaodataservice/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/ltaodataservice/".length());
        String query = ex.getRequestURI().getQuery();
        String param = query == null ? "" : query.substring(query.indexOf('=') + 1);
        long now = System.currentTimeMillis() / 1000 * 1000;
        JSONObject obj = new JSONObject();
        if (name.equals("BusArrivalv2")) {
            obj.put("Services", arrivals(param, now));
        }
        else if (records.containsKey(name)) {
            JSONArray all = records.get(name), page = new JSONArray();
            int skip = param.isEmpty() ? 0 : Integer.parseInt(param);
            for (int i = skip; i < all.size() && i < skip + PAGE; i++) page.add(all.get(i));
            obj.put("value", page);
        }
        else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        SimpleDateFormat httpDf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        httpDf.setTimeZone(TimeZone.getTimeZone("GMT"));
        byte[] body = obj.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Date", httpDf.format(new Date(now)));
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    JSONArray arrivals(String busStopCode, long now) {
        JSONArray services = new JSONArray();
        for (Object o : records.get("BusRoutes")) {
            JSONObject route = (JSONObject) o;
            String destination = destinations.get(route.get("ServiceNo") + ":" + route.get("Direction"));
            int seq = Integer.parseInt(route.get("StopSequence").toString());
            if (destination == null || !busStopCode.equals(route.get("BusStopCode"))
                    || (busStopCode.equals(destination) && seq != 1)) continue;
            JSONObject svc = new JSONObject();
            svc.put("ServiceNo", route.get("ServiceNo"));
            svc.put("NextBus", bus(destination, seq - 1, seq, now));
            svc.put("NextBus2", bus(destination, seq - 1 + HEADWAY, seq + 1, now));
            services.add(svc);
        }
        return services;
    }

    JSONObject bus(String destination, int minutes, int n, long now) {
        boolean seen = minutes <= HORIZON;
        SimpleDateFormat jsonDf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        jsonDf.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        JSONObject bus = new JSONObject();
        // Half a minute more, so the app's whole minutes come out as "minutes".
        bus.put("EstimatedArrival", seen ? jsonDf.format(new Date(now + minutes * 60_000L + 30_000L)) : "");
        bus.put("DestinationCode", destination);
        bus.put("Load", seen ? LOADS[(n - 1) % 3] : "");
        bus.put("Feature", seen && n % 2 == 1 ? "WAB" : "");
        bus.put("Type", seen ? TYPES[(n - 1) % 3] : "");
        return bus;
    }
}
