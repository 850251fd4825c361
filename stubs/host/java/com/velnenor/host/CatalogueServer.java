/*
 * Stand-in for the online theme catalogue server: a small HTTP server on this machine that
 * serves the catalogue of a data file (stubs/catalogue/catalogue.json) in the protocol the app's
 * client follows: root -> channels -> the themes channel's lists -> each list's items, with
 * plain one-colour PNG icons. It also points the app's catalogue clients at itself.
 */
package com.velnenor.host;

import android.content.Context;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CatalogueServer {
    public static final String DATA = "stubs/catalogue/catalogue.json";

    /** The data file's form. */
    static class Catalogue {
        List<CatalogueList> lists;
    }

    static class CatalogueList {
        String title;
        String trackingName;
        List<CatalogueItem> items;
    }

    static class CatalogueItem {
        String title;
        String provider;
        String color;
        @com.google.gson.annotations.SerializedName("package")
        String packageName;
    }

    private final Gson mGson = new Gson();
    private final Catalogue mCatalogue;
    private final HttpServer mServer;
    private final String mBase;

    public CatalogueServer(String dataFile) throws IOException {
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            mCatalogue = mGson.fromJson(reader, Catalogue.class);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mBase = "http://localhost:" + mServer.getAddress().getPort() + "/";
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getRootUrl() {
        return mBase;
    }

    public void stop() {
        mServer.stop(0);
    }

    private static Map<String, Object> link(String rel, String id, String href) {
        Map<String, Object> link = new HashMap<>();
        link.put("rel", rel);
        if (id != null) {
            link.put("id", id);
        }
        link.put("href", href);
        return link;
    }

    private static Map<String, Object> links(Map<String, Object> response, Object... links) {
        List<Object> list = new ArrayList<>();
        for (Object link : links) {
            list.add(link);
        }
        response.put("links", list);
        return response;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");
        Object json = null;
        byte[] image = null;
        if (path.equals("/")) {
            json = links(new HashMap<>(), link("channels", null, mBase + "channels"));
        } else if (path.equals("/channels")) {
            json = links(new HashMap<>(), link("channel", "themes", mBase + "channels/themes"));
        } else if (path.equals("/channels/themes")) {
            List<Object> lists = new ArrayList<>();
            for (int i = 0; i < mCatalogue.lists.size(); i++) {
                Map<String, Object> list = new HashMap<>();
                list.put("title", mCatalogue.lists.get(i).title);
                lists.add(links(list, link("items", null, mBase + "lists/" + i)));
            }
            Map<String, Object> response = links(new HashMap<>());
            response.put("lists", lists);
            json = response;
        } else if (parts.length == 2 && parts[0].equals("lists") && index(parts[1]) >= 0) {
            json = list(mCatalogue.lists.get(index(parts[1])), path);
        } else if (parts.length == 4 && parts[0].equals("icons") && index(parts[1]) >= 0) {
            CatalogueList list = mCatalogue.lists.get(index(parts[1]));
            int item = parts[2].matches("\\d+") ? Integer.parseInt(parts[2]) : -1;
            if (item >= 0 && item < list.items.size()) {
                image = icon(Color.decode(list.items.get(item).color));
            }
        }
        if (json != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            send(exchange, 200, mGson.toJson(json).getBytes(StandardCharsets.UTF_8));
        } else if (image != null) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            send(exchange, 200, image);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private int index(String part) {
        int index = part.matches("\\d+") ? Integer.parseInt(part) : -1;
        return index < mCatalogue.lists.size() ? index : -1;
    }

    private Map<String, Object> list(CatalogueList list, String path) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.items.size(); i++) {
            CatalogueItem item = list.items.get(i);
            String icon = mBase + "icons/" + path.substring("/lists/".length()) + "/" + i + "/";
            Map<String, Object> themeItem = new HashMap<>();
            themeItem.put("title", item.title);
            themeItem.put("provider", item.provider);
            items.add(links(themeItem,
                    link("download", null, "market://details?id=" + item.packageName),
                    link("icon-small", null, icon + "small.png"),
                    link("icon-medium", null, icon + "medium.png"),
                    link("icon-large", null, icon + "large.png")));
        }
        Map<String, Object> response = links(new HashMap<>(),
                link("self", null, mBase + path.substring(1)));
        response.put("title", list.title);
        response.put("trackingName", list.trackingName);
        response.put("items", items);
        return response;
    }

    private static byte[] icon(Color color) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Points the app's catalogue clients (one a selection, made by the market's helper) at the
     * given root, as the package-private DefaultSonySelectClient.setRootUrl allows.
     */
    public static void pointClients(Context context, String rootUrl) throws Exception {
        Class<?> helper = Class.forName(
                "com.velnenor.runtimeskinning.picker.sonyselect.market.SonySelectHelper");
        Class<?> selection = Class.forName(
                "com.velnenor.runtimeskinning.picker.sonyselect.market.Market$ThemeSelection");
        Method getClient = helper.getDeclaredMethod("getClient", Context.class, selection);
        getClient.setAccessible(true);
        Method setRootUrl = Class.forName(
                "com.velnenor.runtimeskinning.sonyselect.DefaultSonySelectClient")
                .getDeclaredMethod("setRootUrl", String.class);
        setRootUrl.setAccessible(true);
        for (Object value : selection.getEnumConstants()) {
            setRootUrl.invoke(getClient.invoke(null, context, value), rootUrl);
        }
    }
}
