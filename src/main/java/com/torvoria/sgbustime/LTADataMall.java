package com.torvoria.sgbustime;

import android.content.Context;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The class for obtaining Singapore Land Transport Authority (LTA) DataMall data.
 */
public class LTADataMall {
    //Earth radius in kilometer
    private static final double earthRadiusKm = 6370.693485653058;
    private static final double radToDeg = 180.0D / Math.PI;
    private static final double degToRad = Math.PI / 180.0D;

    /**
     * Static, so each new instance replaces the context and files path used by all instances.
     */
    private static Context ctx;
    private static String jsonPath;

    private static JSONObject objBusStops;
    private static JSONObject objBusServices;
    private static JSONObject objBusRoutes;
    private static JSONObject objBusRoutes1; //Bus services with direction 1
    private static JSONObject objBusRoutes2; //Bus services with direction 2
    private static JSONObject objBusStopServices;

    private static final boolean onlineRetrieval = false;

    /**
     * Constructor
     */
    public LTADataMall(Context context) {
        ctx = context;
        jsonPath = ctx.getFilesDir().getAbsolutePath();
    }


    /**
     * Returns the distance between two points in kilometer
     *
     */
    public double distance(double lat1, double lng1, double lat2, double lng2) {
        double latA = lat1 * degToRad;
        double latB = lat2 * degToRad;
        double cosAngle = Math.cos(latA) * Math.cos(latB) * Math.cos((lng1 - lng2) * degToRad) + Math.sin(latA) * Math.sin(latB);
        double dist = Math.acos(cosAngle) * earthRadiusKm;
        // Rounds to two decimals: 1.23456 km becomes 123.456, then 123, then 1.23.
        return ((double) Math.round(dist * 100)) / 100;
    }

    public JSONObject getJSONObject(String queryURL) {
        JSONObject obj = null;
        String contentType = "application/json";
        String auth_key = "YOUR_ACCOUNT_KEY";
        HttpURLConnection connection = null;

        try {
            URL url = new URL(queryURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("accept", contentType);
            connection.setRequestProperty("AccountKey", auth_key);

            // Any status other than 200 leaves obj null; errors are only printed, never thrown.
            if (connection.getResponseCode() == 200) {
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream())) {
                    obj = (JSONObject) new JSONParser().parse(reader);
                }
                // Keeps the server's HTTP Date header with the body so arrival minutes are
                // measured against server time, not the device clock.
                obj.put("Date", connection.getHeaderField("Date"));
            }
        }
        catch (IOException e) {
            System.out.println("Connection error\n" + e);
        }
        catch (Exception e) {
            System.out.println("Error: " + e);
        }
        finally {
            if (connection != null) connection.disconnect();
        }

        return obj;
    }

    public JSONObject getJSONObject(String queryURL, int maxItems) {
        JSONArray values = new JSONArray();
        JSONObject obj = null;
        System.out.print("Retrieving data from API");

        for (int i = 0; i < maxItems; i++) {
            // Pages of 500 records: page 0 skips 0, page 2 skips 1000. maxItems caps the number of
            // requests, and a failed request or an empty "value" array ends the paging early.
            obj = getJSONObject(queryURL + "?$skip=" + i * 500);
            if (obj == null) {
                break;
            }
            else if (((JSONArray) obj.get("value")).size() == 0) {
                //No more result
                break;
            }

            values.add(obj);
            System.out.print(".");
            // An interrupted sleep is ignored and paging carries on.
            try {
                //Pause 3 sec between API calls
                Thread.sleep(3000);
            }
            catch (Exception e) {
                //do nothing
            }
        }

        System.out.println();

        if (values.size() > 0) {
            obj = new JSONObject();
            // Result layout is {"values":[page, page, ...]}, each page holding its own "value"
            // array; the bus stop, service and route readers expect exactly this shape.
            obj.put("values", values);
        }
        else {
            // Null rather than an empty object when not even the first page came back.
            obj = null;
        }

        return obj;
    }

    public List<String[]> getBusArrivalv2(String busStopCode) {
        List<String[]> lstArrivals = new ArrayList<>();
        String serviceNo, destinationCode, s1, s2, load1, load2, type1, type2, feature1, feature2;
        JSONObject obj;

        DateFormat httpDf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        httpDf.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        DateFormat jsonDtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        jsonDtf.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));

        // The API answers only for this one stop.
        obj = getJSONObject("http://datamall2.mytransport.sg/ltaodataservice/BusArrivalv2?BusStopCode=" + busStopCode); //Limit result to provided bus stop code
        if (obj == null) {
            return null;
        }

        long now;
        int n1, n2;
        JSONArray arrBusStops = (JSONArray) obj.get("Services");
        JSONObject jsonNextBus, jsonNextBus2;

        Date date;
        try {
            // Uses the Date header stored by getJSONObject; if it is missing or unparsable, the
            // device clock is used instead.
            date = httpDf.parse((String) obj.get("Date"));
        }
        catch (Exception e) {
            date = new Date();
        }
        now = date.getTime();

        for (int i = 0; i < arrBusStops.size(); i++) {
            serviceNo = ((JSONObject) arrBusStops.get(i)).get("ServiceNo").toString();
            jsonNextBus = (JSONObject) ((JSONObject) arrBusStops.get(i)).get("NextBus");
            jsonNextBus2 = (JSONObject) ((JSONObject) arrBusStops.get(i)).get("NextBus2");

            n1 = -1;
            n2 = -1;
            try {
                // Integer division drops the seconds before rounding, so 59 s gives 0 ("Arr") and
                // 90 s gives 1 min; a missing or unparsable time leaves -1, shown as "-".
                n1 = Math.round((jsonDtf.parse((String) jsonNextBus.get("EstimatedArrival")).getTime() - now) / 60_000L);
                if (n1 <= 0) {
                    //We don't really care whether the bus has left or is arriving. Set it to arr
                    n1 = 0;
                }
            }
            catch (Exception e) {
                //Do nothing
            }
            try {
                n2 = Math.round((jsonDtf.parse((String) jsonNextBus2.get("EstimatedArrival")).getTime() - now) / 60_000L);
                if (n2 <= 0) {
                    //We don't really care whether the bus has left or is arriving. Set it to arr
                    n2 = 0;
                }
            }
            catch (Exception e) {
                //Do nothing
            }

            destinationCode = jsonNextBus.get("DestinationCode").toString();

            if (n1 == 0) {
                //Arriving within a minute
                s1 = "Arr";
            }
            else if (n1 > 0) {
                // Plural only above one minute: "1 min", "5 mins".
                s1 = n1 + " min" + (n1 > 1 ? "s" : "");
            }
            else {
                s1 = "-";
            }
            load1 = jsonNextBus.get("Load").toString();
            feature1 = jsonNextBus.get("Feature").toString();
            type1 = jsonNextBus.get("Type").toString();

            if (n2 == 0) {
                //Arriving within a minute
                s2 = "Arr";
            }
            else if (n2 > 0) {
                s2 = n2 + " min" + (n2 > 1 ? "s" : "");
            }
            else {
                s2 = "-";
            }
            load2 = jsonNextBus2.get("Load").toString();
            feature2 = jsonNextBus2.get("Feature").toString();
            type2 = jsonNextBus2.get("Type").toString();

            // A service is listed only if at least one of its next two buses has a usable time.
            if (n1 >= 0 || n2 >= 0) {
                // Record layout: [ServiceNo, DestinationCode, time1, load1, feature1, type1,
                // time2, load2, feature2, type2].
                lstArrivals.add(new String[]{serviceNo, destinationCode, s1, load1, feature1, type1, s2, load2, feature2, type2}); //Store in one record
            }
        }

        return lstArrivals;
    }


    /**
     * Retrieve all bus stops.
     *
     * @return List<String[]> The list of arrays containing [BusStopCode, RoadName, Description, Latitude, Longitude, Distance]
     */
    public List<String[]> getBusStops() {
        // -1.0 for both coordinates means no location; every stop is returned, with -1.0 as its
        // distance.
        return getBusStops(-1.0, -1.0);
    }

    /**
     * Retrieve all bus stops, or only those within 1 km of the given location.
     *
     * @return List<String[]> The list of arrays containing [BusStopCode, RoadName, Description, Latitude, Longitude, Distance]
     */
    public List<String[]> getBusStops(double lat, double lng) {
        List<String[]> lstBusStops = new ArrayList<>();
        JSONObject obj;
        JSONArray values, arrBusStops;
        String busStopCode, roadName, desc, lat1, lng1;

        double km;

        // Parsed data is kept in a static field and shared by all instances; the asset copy is
        // tried first, then the app files directory.
        if (objBusStops == null) {
            //Read file from asset first
            obj = null;
            try (InputStreamReader reader = new InputStreamReader(ctx.getResources().getAssets().open("json_files/BusStops.json"))) {
                obj = (JSONObject) new JSONParser().parse(reader);
            }
            catch (Exception e) {
                System.out.println("Error reading json file\n" + e.toString());
            }

            if (obj == null) {
                //Read from other files
                try (FileReader reader = new FileReader(jsonPath + "/BusStops.json")) {
                    obj = (JSONObject) new JSONParser().parse(reader);
                }
                catch (Exception e) {
                    System.out.println("Error reading json file");
                }
            }

            if (obj == null) {
                return lstBusStops;
            }
        }
        else {
            obj = objBusStops;
        }

        objBusStops = obj;

        // Expected layout: {"values":[{"value":[stop, ...]}, ...]}.
        values = (JSONArray) obj.get("values"); //Groups of bus stops
        for (int i = 0; i < values.size(); i++) {
            arrBusStops = (JSONArray) ((JSONObject) values.get(i)).get("value"); //Bus stops in each group
            for (int j = 0; j < arrBusStops.size(); j++) {
                busStopCode = ((JSONObject) arrBusStops.get(j)).get("BusStopCode").toString();
                roadName = ((JSONObject) arrBusStops.get(j)).get("RoadName").toString();
                desc = ((JSONObject) arrBusStops.get(j)).get("Description").toString();
                lat1 = ((JSONObject) arrBusStops.get(j)).get("Latitude").toString();
                lng1 = ((JSONObject) arrBusStops.get(j)).get("Longitude").toString();
                if (lat != -1.0 && lng != -1.0) {
                    //Calculate the distance of Lat1-Lng1 from Lat-Lng in Kilometer
                    km = distance(lat, lng, Double.parseDouble(lat1), Double.parseDouble(lng1));
                }
                else {
                    km = -1.0;
                }
                // Compared after rounding, so 0.996 km becomes 1.0 and is left out; only distances
                // under 1.00 are kept.
                if (km == -1.0 || km < 1.0) {
                    //Within 1 km from provided location
                    lstBusStops.add(new String[]{busStopCode, roadName, desc, lat1, lng1, Double.toString(km)});
                }
            }
        }

        return lstBusStops;
    }

    /**
     * Retrieve all bus stops in a hash map
     *
     * @return HashMap<String,String[]> The bus stops keyed by bus stop code
     */
    public HashMap<String, String[]> getBusStopsHashMap() {
        List<String[]> lstBusStops;
        HashMap<String, String[]> hmBusStops = new HashMap<>();

        lstBusStops = getBusStops();
        if (lstBusStops == null) {
            return hmBusStops;
        }

        for (String[] s1 : lstBusStops) {
            // A repeated bus stop code overwrites the earlier entry.
            hmBusStops.put(s1[0], s1); //store bus stop code as key
        }

        return hmBusStops;
    }

    /**
     * Retrieve all bus services.
     *
     * @return List<String [ ]> The list of arrays containing [ServiceNo, Origin Bus Stop Code, Destination Bus Stop Code, Direction, Origin Description, Destination Description]
     */
    public List<String[]> getBusServices() {
        List<String[]> lstBusServices = new ArrayList<>();
        JSONObject obj;
        JSONArray values, arrBusServices;
        String serviceNo, originCode, destinationCode, direction;
        HashMap<String, String[]> hmBusStops;
        String[] s1, s2;

        // Stops are loaded first to look up descriptions; a service whose origin or destination is
        // not a known stop is dropped.
        hmBusStops = getBusStopsHashMap();

        if (objBusServices == null) {
            //Read file from asset first
            obj = null;
            try (InputStreamReader reader = new InputStreamReader(ctx.getResources().getAssets().open("json_files/BusServices.json"))) {
                obj = (JSONObject) new JSONParser().parse(reader);
            }
            catch (Exception e) {
                System.out.println("Error reading json file\n" + e.toString());
            }

            if (obj == null) {
                //Read from other files
                try (FileReader reader = new FileReader(jsonPath + "/BusServices.json")) {
                    obj = (JSONObject) new JSONParser().parse(reader);
                }
                catch (Exception e) {
                    System.out.println("Error reading json file");
                }
            }

            if (obj == null) {
                return lstBusServices;
            }
        }
        else {
            obj = objBusServices;
        }

        objBusServices = obj;

        values = (JSONArray) obj.get("values");
        for (int i = 0; i < values.size(); i++) {
            arrBusServices = (JSONArray) ((JSONObject) values.get(i)).get("value");
            for (int j = 0; j < arrBusServices.size(); j++) {
                serviceNo = ((JSONObject) arrBusServices.get(j)).get("ServiceNo").toString();
                originCode = ((JSONObject) arrBusServices.get(j)).get("OriginCode").toString();
                destinationCode = ((JSONObject) arrBusServices.get(j)).get("DestinationCode").toString();
                direction = ((JSONObject) arrBusServices.get(j)).get("Direction").toString();
                s1 = hmBusStops.get(originCode);
                s2 = hmBusStops.get(destinationCode);
                if (s1 != null && s2 != null) {
                    //Get corresponding bus stop description
                    lstBusServices.add(new String[]{serviceNo, originCode, destinationCode, direction, s1[2], s2[2]});
                }
            }
        }

        return lstBusServices;
    }


    /**
     * Retrieve all bus services in a hash map
     *
     * @return HashMap<String,String[]> The bus services keyed by ServiceNo:Direction
     */
    public HashMap<String, String[]> getBusServicesHashMap() {
        List<String[]> lstBusServices;
        HashMap<String, String[]> hmBusServices = new HashMap<>();

        lstBusServices = getBusServices();
        if (lstBusServices == null) {
            return hmBusServices;
        }

        for (String[] s1 : lstBusServices) {
            // Key example: service 10 in direction 1 is "10:1". Repeated keys keep the last
            // record.
            hmBusServices.put(s1[0] + ":" + s1[3], s1); //store service number with direction as key
        }

        return hmBusServices;
    }


    /**
     * Retrieve all bus routes
     *
     * @return List<String[]> The list of arrays containing [ServiceNo, Operator, Direction, StopSequence, BusStopCode]
     */
    public List<String[]> getBusRoutes() {
        List<String[]> lstBusRoutes = new ArrayList<>();
        JSONObject obj;
        JSONArray values, arrBusRoutes;

        if (objBusRoutes == null) {
            //Read file from asset first
            obj = null;
            try (InputStreamReader reader = new InputStreamReader(ctx.getResources().getAssets().open("json_files/BusRoutes.json"))) {
                obj = (JSONObject) new JSONParser().parse(reader);
            }
            catch (Exception e) {
                System.out.println("Error reading json file\n" + e.toString());
            }

            if (obj == null) {
                //Read from other files
                try (FileReader reader = new FileReader(jsonPath + "/BusRoutes.json")) {
                    obj = (JSONObject) new JSONParser().parse(reader);
                }
                catch (Exception e) {
                    System.out.println("Error reading json file");
                }
            }

            if (obj == null) {
                return lstBusRoutes;
            }
        }
        else {
            obj = objBusRoutes;
        }

        objBusRoutes = obj;

        values = (JSONArray) obj.get("values");
        for (int i = 0; i < values.size(); i++) {
            arrBusRoutes = (JSONArray) ((JSONObject) values.get(i)).get("value");
            for (int j = 0; j < arrBusRoutes.size(); j++) {
                lstBusRoutes.add(new String[]{
                        ((JSONObject) arrBusRoutes.get(j)).get("ServiceNo").toString(),
                        ((JSONObject) arrBusRoutes.get(j)).get("Operator").toString(),
                        ((JSONObject) arrBusRoutes.get(j)).get("Direction").toString(),
                        ((JSONObject) arrBusRoutes.get(j)).get("StopSequence").toString(),
                        ((JSONObject) arrBusRoutes.get(j)).get("BusStopCode").toString()
                });
            }
        }

        return lstBusRoutes;
    }


    /**
     * Retrieve bus routes (bus stops passed by a service following the stop sequence) for a specific bus service
     *
     * @param serviceNo the bus service number
     * @param direction the service direction, 1 or 2
     * @return List<String []>  The list of arrays containing [ BusStopCode, Road name, Description, StopSequence ]
     */
    public List<String[]> getBusRoutes(String serviceNo, String direction) {
        List<String[]> lstBusRoutes = new ArrayList<>();
        HashMap<String, String[]> hmBusStops;
        JSONObject obj, obj2;
        JSONArray arrBusRoutes;
        String busStopCode, stopSequence;
        int iDirection;

        hmBusStops = getBusStopsHashMap();

        // Throws NumberFormatException on a non-numeric direction; any number other than 2 is
        // treated as direction 1.
        iDirection = Integer.parseInt(direction);

        if (iDirection == 2) {
            //Route for direction 2
            obj = objBusRoutes2;
        }
        else {
            //Route for direction 1
            obj = objBusRoutes1;
        }

        if (obj == null) {
            //Read file from asset first
            obj2 = null;
            // File name is BusRoutes1.json or BusRoutes2.json.
            try (InputStreamReader reader = new InputStreamReader(ctx.getResources().getAssets().open("json_files/BusRoutes" + (iDirection == 2 ? 2 : 1) + ".json"))) {
                obj2 = (JSONObject) new JSONParser().parse(reader);
            }
            catch (Exception e) {
                System.out.println("Error reading json file\n" + e.toString());
            }

            if (obj2 == null) {
                //Read from other files
                try (FileReader reader = new FileReader(jsonPath + "/BusRoutes" + (iDirection == 2 ? 2 : 1) + ".json")) {
                    obj2 = (JSONObject) new JSONParser().parse(reader);
                }
                catch (Exception e) {
                    System.out.println("Error reading json file");
                }
            }

            obj = obj2;
        }

        // No per-direction file anywhere: it is built from the full route list, keeping only
        // ServiceNo, StopSequence and BusStopCode for this direction, and written to the files
        // directory, where the second lookup above finds it next time.
        if (obj == null) {
            //File not found. Create file here
            JSONArray arrBusRoute = null;
            List<String[]> lstBusRouteTmp = getBusRoutes();
            if (lstBusRouteTmp != null) {
                //Reduce the amount of data by filtering the records
                JSONObject obj3;
                arrBusRoute = new JSONArray();

                for (String[] s2 : lstBusRouteTmp) {
                    // Exact string match against "1" or "2".
                    if (s2[2].compareTo(Integer.toString(iDirection == 2 ? 2 : 1)) == 0) {
                        obj3 = new JSONObject();
                        obj3.put("ServiceNo", s2[0]);
                        obj3.put("StopSequence", s2[3]);
                        obj3.put("BusStopCode", s2[4]);
                        arrBusRoute.add(obj3);
                    }
                }
                if (arrBusRoute.size() > 0) {
                    obj = new JSONObject();
                    obj.put("value", arrBusRoute);
                }
            }

            if (obj != null) {
                //Store for subsequent access
                // Overwrites any earlier file rather than appending.
                try (FileWriter file = new FileWriter(jsonPath + "/BusRoutes" + (iDirection == 2 ? 2 : 1) + ".json", false)) {
                    file.write(obj.toString());
                    file.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (obj == null) {
            return lstBusRoutes;
        }

        // Cached only once data was found, so a failed load is retried on the next call.
        if (iDirection == 2) {
            objBusRoutes2 = obj;
        }
        else {
            objBusRoutes1 = obj;
        }

        // Per-direction data holds a single "value" array, not the grouped "values" of the full
        // route file.
        arrBusRoutes = (JSONArray) obj.get("value");
        String[] s2;
        for (int i = 0; i < arrBusRoutes.size(); i++) {
            // Results follow the stored order of the route data; nothing here sorts by
            // StopSequence.
            if (((JSONObject) arrBusRoutes.get(i)).get("ServiceNo").toString().compareTo(serviceNo) == 0) {
                //BusStopCode, Road Name, Description, StopSequence
                stopSequence = ((JSONObject) arrBusRoutes.get(i)).get("StopSequence").toString();
                busStopCode = ((JSONObject) arrBusRoutes.get(i)).get("BusStopCode").toString();
                s2 = hmBusStops.get(busStopCode);
                // Route stops missing from the bus stop list are skipped.
                if (s2 != null) {
                    lstBusRoutes.add(new String[]{busStopCode, s2[1], s2[2], stopSequence});
                }
            }
        }

        return lstBusRoutes;
    }



    /**
     * Retrieve bus services available at a bus stop
     *
     * @param busStopCode the bus stop code, or null for all bus stops
     * @return List<String [ ]>  The list of bus services, each as
     * [ ServiceNo, Origin Bus Stop Code, Destination Bus Stop Code, Direction, Origin Description, Destination Description ]
     */
    public List<String[]> getBusStopServices(String busStopCode) {
        List<String[]> lstBusList = new ArrayList<>();
        HashMap<String, HashSet<String>> hmBusStopServices = new HashMap<>();
        HashMap<String, String[]> hmBusServices;
        List<String[]> lstBusStops, lstBusRoutes;
        JSONObject obj;
        JSONArray arrBusList = null;

        hmBusServices = getBusServicesHashMap();

        if (objBusStopServices == null) {
            //Read file from asset first
            obj = null;
            try (InputStreamReader reader = new InputStreamReader(ctx.getResources().getAssets().open("json_files/BusStopServices.json"))) {
                obj = (JSONObject) new JSONParser().parse(reader);
            }
            catch (Exception e) {
                System.out.println("Error reading json file\n" + e.toString());
            }

            if (obj == null) {
                //Read from other files
                try (FileReader reader = new FileReader(jsonPath + "/BusStopServices.json")) {
                    obj = (JSONObject) new JSONParser().parse(reader);
                }
                catch (Exception e) {
                    System.out.println("Error reading json file");
                }
            }
        }
        else {
            obj = objBusStopServices;
        }

        // No stored index: build one mapping each stop code to the set of "ServiceNo:Direction"
        // keys served there; the set drops repeat visits of a service to the same stop.
        if (obj == null) {
            lstBusStops = getBusStops();
            lstBusRoutes = getBusRoutes();

            //An array of bus stops with services connected
            if (lstBusStops != null) {
                for (String[] s : lstBusStops) {
                    // Only known stops get a set; route entries at other stops are ignored below.
                    hmBusStopServices.put(s[0], new HashSet<String>());
                }
            }

            if (lstBusRoutes != null) {
                String[] s2;
                HashSet<String> hsBusStopService;
                for (String[] s1 : lstBusRoutes) {
                    // Route record layout is [ServiceNo, Operator, Direction, StopSequence,
                    // BusStopCode]; the key matches getBusServicesHashMap.
                    s2 = hmBusServices.get(s1[0] + ":" + s1[2]);
                    if (s2 != null) {
                        // A stop that is the service's destination is skipped unless it is also
                        // stop 1, so a terminus does not list the service ending there, but a loop
                        // service whose origin equals its destination is still listed at its first
                        // stop.
                        if (s1[4].compareTo(s2[2]) == 0 && s1[3].compareTo("1") != 0) {
                            //Exclude all bus stops with routes starting from the destination unless origin and destination bus stop are the same
                            continue;
                        }
                        hsBusStopService = hmBusStopServices.get(s1[4]); //Services at this bus stop code
                        if (hsBusStopService != null) {
                            //Construct array for bus stop code with list of bus services [ ServiceNo:Direction]
                            hsBusStopService.add(s1[0] + ":" + s1[2]);
                        }
                    }
                }
            }

            arrBusList = new JSONArray();
            //Construct the json object
            for (Map.Entry<String, HashSet<String>> me : hmBusStopServices.entrySet()) {
                JSONArray arr = new JSONArray();
                for (String s : me.getValue()) {
                    obj = new JSONObject();
                    obj.put("ServiceNo", s.split(":")[0]);
                    obj.put("Direction", s.split(":")[1]);
                    arr.add(obj);
                }
                // Stops with no services are left out of the stored index.
                if (arr.size() > 0) {
                    obj = new JSONObject();
                    obj.put("BusStopCode", me.getKey());
                    // Short key "v" holds the services of this stop, both when written here and
                    // when read back below.
                    obj.put("v", arr);
                    arrBusList.add(obj);
                }
            }
            // An empty index is neither saved nor cached, so it is rebuilt on every call.
            if (arrBusList.size() > 0) {
                obj = new JSONObject();
                obj.put("value", arrBusList);
            }
            else {
                obj = null;
            }
            // Resetting here means the line below always reads the list back from obj, the same
            // way as when it came from a file.
            arrBusList = null;

            if (obj != null) {
                //Store for subsequent access
                try (FileWriter file = new FileWriter(jsonPath + "/BusStopServices.json", false)) {
                    file.write(obj.toString());
                    file.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (obj == null) {
            return lstBusList;
        }

        // Cached only when non-null.
        objBusStopServices = obj;

        if (arrBusList == null) {
            //Already retrived from file in assets
            arrBusList = (JSONArray) obj.get("value");
        }

        JSONArray arr;
        int i, j;
        for (i = 0; i < arrBusList.size(); i++) {
            //Find the bus stop code as specified
            if (busStopCode != null) {
                if (busStopCode.compareTo(((JSONObject) arrBusList.get(i)).get("BusStopCode").toString()) != 0)  {
                    continue;
                }
            }

            arr = (JSONArray) ((JSONObject) arrBusList.get(i)).get("v"); //List of bus services available for this bus stop code
            String[] s;
            for (j = 0; j < arr.size(); j++) {
                // String.valueOf gives the same key whether ServiceNo and Direction were parsed as
                // numbers or strings.
                s = hmBusServices.get(String.valueOf(((JSONObject) arr.get(j)).get("ServiceNo")) + ":" + String.valueOf(((JSONObject) arr.get(j)).get("Direction")));
                if (s != null) {
                    lstBusList.add(s);
                }
            }
        }

        return lstBusList;
    }


    /**
     * Hash map of bus services available at a bus stop
     *
     * @param busStopCode the bus stop code, or null for all bus stops
     * @return HashMap<String,String [ ] > The bus services keyed by ServiceNo:Destination Bus Stop Code, each as
     * [ ServiceNo, Origin Bus Stop Code, Destination Bus Stop Code, Direction, Origin Description, Destination Description ]
     */
    public HashMap<String, String[]> getBusStopServicesHashMap(String busStopCode) {
        List<String[]> lstBusStopService;
        HashMap<String, String[]> hmBusStopServices = new HashMap<>();

        lstBusStopService = getBusStopServices(busStopCode);
        if (lstBusStopService == null) {
            return hmBusStopServices;
        }

        for (String[] s1 : lstBusStopService) {
            // Records sharing a service number and destination overwrite each other; the last one
            // wins.
            hmBusStopServices.put(s1[0] + ":" + s1[2], s1); //store bus service number with destination code as key
        }

        return hmBusStopServices;
    }
}
