// Part of the stub server: stand-in for AMap's web service (v3 place/text, place/around, traffic/status/road, iasdkauth).
package stubserver;

import static stubserver.Json.at;
import static stubserver.Json.list;
import static stubserver.Json.obj;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Place search here works over the server's fixed "pois" and "cities" tables instead of AMap's
 * live POI data, so only those rows can ever be found.
 */
final class Amap {
    private static final String[] STATUS = {"未知", "畅通", "缓行", "拥堵"};

    static String answer(String path, Map<String, String> form, String base) {
        Map<String, Object> ok = obj("status", "1", "info", "OK", "infocode", "10000");
        if (path.matches("v3/place/(text|around)")) ok.putAll(places(form, path.endsWith("around"), base));
        else if (!path.equals("v3/iasdkauth")) ok.put("trafficinfo", path.equals("v3/traffic/status/road") ? traffic(form.getOrDefault("name", ""), form.getOrDefault("adcode", "")) : null);
        return Json.write(ok.containsValue(null) ? obj("status", "0", "info", "INVALID_PARAMS", "infocode", "20000") : ok);
    }

    static List<Object> city(String c) {
        for (Object row : StubServer.rows("cities")) {
            if (c != null && list(row).subList(0, 4).contains(c.replaceAll("市$", ""))) return list(row);
        }
        return null;
    }

    private static Map<String, Object> places(Map<String, String> form, boolean around, String base) {
        String[] words = form.getOrDefault("keywords", "").trim().split("[|\\s,]+"), types = form.getOrDefault("types", "").trim().split("\\|");
        List<Object> in = around ? null : city(form.get("city"));
        double[] at = point(form.getOrDefault("location", "0,0"));
        double radius = num(form.get("radius"), 3000);
        List<Map<String, Object>> found = new ArrayList<>();
        Map<String, Integer> elsewhere = new LinkedHashMap<>();
        for (Object row : StubServer.rows("pois")) {
            List<Object> r = list(row), c = city(at(r, 0));
            boolean word = false, type = types[0].isEmpty();
            for (String w : words) word |= (r.get(1) + "|" + r.get(2) + "|" + r.get(3)).contains(w);
            for (String t : types) type |= !t.isEmpty() && at(r, 2).contains(t);
            double distance = Math.round(meters(at, point(at(r, 4))));
            if (!word || !type || around && distance > radius) continue;
            if (in != null && c != in) {
                elsewhere.merge(at(c, 0), 1, Integer::sum);
                continue;
            }
            // Each POI id is made up as STUB plus the low bits of the row's hash, and typecode and
            // adname are left empty, whereas AMap returns its own POI ids and fills these fields.
            found.add(obj("id", "STUB" + (r.hashCode() & 0xffffff), "name", r.get(1), "type", r.get(2), "typecode", "", "address", r.get(3),
                    "location", r.get(4), "tel", r.get(5), "distance", around ? String.valueOf((long) distance) : "", "direction", "",
                    "pname", c.get(1), "cityname", c.get(0) + "市", "adname", "", "pcode", at(c, 2).substring(0, 2) + "0000", "citycode", c.get(3), "adcode", c.get(2),
                    "photos", new ArrayList<Object>(java.util.Collections.singletonList(obj("title", new ArrayList<>(), "url", StubServer.media(base, "images", at(r, 1)))))));
        }
        if (around) found.sort((a, b) -> Long.valueOf((String) a.get("distance")).compareTo(Long.valueOf((String) b.get("distance"))));
        List<Object> cities = new ArrayList<>();
        for (Map.Entry<String, Integer> e : found.isEmpty() ? elsewhere.entrySet() : new LinkedHashMap<String, Integer>().entrySet()) {
            cities.add(obj("name", e.getKey() + "市", "num", String.valueOf(e.getValue()), "citycode", city(e.getKey()).get(3), "adcode", city(e.getKey()).get(2)));
        }
        int size = (int) num(form.get("offset"), 20), from = Math.min(found.size(), (Math.max(1, (int) num(form.get("page"), 1)) - 1) * size);
        return obj("count", String.valueOf(found.size()), "suggestion", obj("keywords", new ArrayList<>(), "cities", cities),
                "pois", new ArrayList<Object>(found.subList(from, Math.min(found.size(), from + size))));
    }

    private static Map<String, Object> traffic(String name, String adcode) {
        for (Object row : StubServer.rows("roads")) {
            String code = at(row, 0), road = at(row, 1);
            boolean sameCity = adcode.length() >= 4 && (code.startsWith(adcode.substring(0, 4)) || code.endsWith("0000") && code.startsWith(adcode.substring(0, 2)));
            if (name.isEmpty() || !sameCity || !name.contains(road) && !road.contains(name)) continue;
            String[] points = at(row, 2).split(";");
            // Congestion is invented from the clock rather than observed: before 6 every segment
            // is status 1; from 7 to 10 and 17 to 20 the base is 2, otherwise 1, and a segment
            // whose k+h+q is divisible by 3 goes one level worse (h=8, q=1, k=0 gives 9, so status
            // 3).
            int h = LocalTime.now().getHour(), q = LocalTime.now().getMinute() / 15, n = points.length - 1;
            List<Object> roads = new ArrayList<>();
            StringBuilder text = new StringBuilder(road + "：");
            for (int k = 0; k < n; k++) {
                String[] a = points[k].split(","), b = points[k + 1].split(",");
                int s = h < 6 ? 1 : (h >= 7 && h < 10 || h >= 17 && h < 20 ? 2 : 1) + ((k + h + q) % 3 == 0 ? 1 : 0);
                text.append(k > 0 ? "；" : "").append(a[0]).append("到").append(b[0]).append(STATUS[s]);
                roads.add(obj("name", road, "status", String.valueOf(s), "direction", "从" + a[0] + "到" + b[0], "angle", "90",
                        "speed", String.valueOf(60 / s / s + 5), "lcodes", "", "polyline", a[1] + "," + a[2] + ";" + b[1] + "," + b[2]));
            }
            return obj("description", text + "。", "roads", roads);
        }
        return null;
    }

    private static double num(String s, double dflt) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static double[] point(String s) {
        String[] v = s.split(",");
        return new double[]{Double.parseDouble(v[1]), Double.parseDouble(v[0])};
    }

    private static double meters(double[] a, double[] b) {
        double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
