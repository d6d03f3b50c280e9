/*
 * Keeps one process-wide list of bookmarks and saves it as Bookmark.json in the app's files
 * directory. The first instance created loads the file, and later instances reuse the same static
 * list, so all instances read and edit one shared state. addItem, removeItem and moveItem change
 * only memory, so callers must call storeBookmark to save. In the JSON, an object's "value" array
 * holds entries with sk, s1, s2, sn and a "v" array of {"s": ...} objects.
 */
package com.torvoria.sgbustime;

import android.content.Context;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Bookmark {

    private static Context ctx = null;
    private static String jsonPath = null;
    /**
     * Static, so it is loaded once per process; null means nothing has been loaded yet, which is
     * what the constructor checks.
     */
    private static List<Item> items = null;
    /**
     * Parsed JSON kept after the first successful read; loadBookmark builds from it instead of
     * reading the file again.
     */
    private static JSONObject objBookmark = null;

    public Bookmark(Context c) {
        ctx = c;
        jsonPath = ctx.getFilesDir().getAbsolutePath();
        if (items == null)
            loadBookmark();
    }

    /**
     * The list is reset first, so a missing or unreadable file leaves an empty list rather than
     * the previous entries.
     */
    public void loadBookmark() {
        items = new ArrayList<>();
        JSONObject obj = objBookmark;
        if (obj == null) {
            JSONParser parser = new JSONParser();
            try (FileReader reader = new FileReader(jsonPath + "/Bookmark.json")) {
                obj = (JSONObject) parser.parse(reader);
            } catch (Exception e) {
                System.out.println("Error reading json file");
            }
        }
        if (obj == null)
            return;
        objBookmark = obj;
        System.out.println(objBookmark.toString());
        JSONArray jsonArray = (JSONArray) objBookmark.get("value");
        for (int i = 0; i < jsonArray.size(); i++) {
            Item item = new Item();
            item.sk = ((JSONObject) jsonArray.get(i)).get("sk").toString();
            item.s1 = ((JSONObject) jsonArray.get(i)).get("s1").toString();
            item.s2 = ((JSONObject) jsonArray.get(i)).get("s2").toString();
            item.sn = ((JSONObject) jsonArray.get(i)).get("sn").toString();
            item.list = new ArrayList<>();
            JSONArray jsonArray2 = (JSONArray) ((JSONObject) jsonArray.get(i)).get("v");
            for (int j = 0; j < jsonArray2.size(); j++) {
                item.list.add(((JSONObject) jsonArray2.get(j)).get("s").toString());
            }
            items.add(item);
        }
    }

    /**
     * Rebuilds the whole document from the in-memory list and overwrites the file (append is
     * false), so on success the file matches the list and its order.
     */
    public void storeBookmark() {
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (Item item : items) {
            JSONArray jsonArray2 = new JSONArray();
            for (String svc : item.list) {
                JSONObject obj2 = new JSONObject();
                obj2.put("s", svc);
                jsonArray2.add(obj2);
            }
            JSONObject obj1 = new JSONObject();
            obj1.put("sk", item.sk);
            obj1.put("s1", item.s1);
            obj1.put("s2", item.s2);
            obj1.put("sn", item.sn);
            obj1.put("v", jsonArray2);
            jsonArray.add(obj1);
        }
        obj.put("value", jsonArray);
        try (FileWriter jsonFileWriter = new FileWriter(jsonPath + "/Bookmark.json", false)) {
            jsonFileWriter.write(obj.toString());
            jsonFileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a copy with its own list, so changes to the result stay out of the stored entry
     * until addItem. When the key is absent, every field of the result is null.
     */
    public Item getItem(String sk) {
        Item item = new Item();
        for (Item itm : items) {
            if (itm.sk.compareTo(sk) != 0)
                continue;
            item.sk = itm.sk;
            item.s1 = itm.s1;
            item.s2 = itm.s2;
            item.sn = itm.sn;
            item.list = new ArrayList<>(itm.list);
            break;
        }
        return(item);
    }

    /**
     * Updates a matching entry in place, keeping its position, and takes the given list object
     * itself rather than a copy; otherwise stamps the item with sk and appends it.
     */
    public void addItem(String sk, Item item) {
        for (Item itm : items) {
            if (itm.sk.compareTo(sk) != 0)
                continue;
            itm.s1 = item.s1;
            itm.s2 = item.s2;
            itm.sn = item.sn;
            itm.list  = item.list;
            return;
        }
        item.sk = sk;
        items.add(item);
    }

    public void removeItem(String sk) {
        Item item = null;
        for (Item itm : items) {
            if (itm.sk.compareTo(sk) != 0)
                continue;
            item = itm;
            break;
        }
        if (item != null)
            items.remove(item);
    }

    /**
     * position is the index after removal and must lie from 0 to the item count minus one, or
     * List.add throws; an unknown key changes nothing.
     */
    public void moveItem(String sk, int position) {
        Item item = null;
        for (Item itm : items) {
            if (itm.sk.compareTo(sk) != 0)
                continue;
            item = itm;
            break;
        }
        if (item != null) {
            items.remove(item);
            items.add(position, item);
        }
    }

    /**
     * Flattens each entry to {sk, s1, s2, sn} in stored order, leaving out the service list.
     */
    public List<String[]> getItemsList() {
        List<String[]> itmlist = new ArrayList<>();
        for (Item itm : items) {
            itmlist.add(new String[] { itm.sk, itm.s1, itm.s2, itm.sn });
        }
        return(itmlist);
    }

    public class Item {
        String sk, s1, s2, sn;
        List<String> list;
    }
}
