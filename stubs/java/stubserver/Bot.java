// Part of the stub server: stand-in for the maker's bot backend. It works out what a message asks and answers in the
// envelope ResponseHandler.handleServerResponse reads; page() makes the cookbook and search pages the answers point at.
package stubserver;

import static stubserver.Json.at;
import static stubserver.Json.list;
import static stubserver.Json.map;
import static stubserver.Json.obj;
import static stubserver.Json.put;
import static stubserver.Json.str;
import static stubserver.StubServer.enc;
import static stubserver.StubServer.media;
import static stubserver.StubServer.rows;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Bot {
    private static final String NUM = "([0-9]+|[零一二两三四五六七八九十百]+)", NEAR = "附近|周边|周围|旁边|最近的", DAYS = "一二三四五六日天";
    private static final Pattern DATE = Pattern.compile("大后天|后天|明天|明早|明晚|今天|今晚|昨天|(下?)(?:周|星期)([" + DAYS + "])(?!气)|" + NUM + "月" + NUM + "[日号]|" + NUM + "[日号]");
    private static final Pattern TIME = Pattern.compile("(早上|上午|中午|下午|傍晚|晚上|今晚|明晚)?" + NUM + "(?:点|:)(半|" + NUM + "分?)?");
    private static final Pattern SPAN = Pattern.compile("(?:" + NUM + "|半)个?(半)?(小时|分钟|秒)");
    private final String question, location, here, device, base;

    Bot(Map<String, Object> req, String base) {
        question = str(req, "message").trim().replaceAll("[。？?！!，,\\s]+$", "").replaceFirst("^请?帮我", "");
        location = str(req, "location");
        here = location.replaceAll("市$", "");
        device = str(req, "device_id");
        this.base = base;
    }

    Map<String, Object> answer() {
        if (question.isEmpty()) return obj("result_code", 0, "type", "error", "text_read", "message is empty");
        for (Supplier<Map<String, Object>> type : Arrays.<Supplier<Map<String, Object>>>asList(this::translate, this::dialogue, this::settings,
                this::alarm, this::schedule, this::message, this::contact, this::call, this::mapping, this::places, this::weather, this::finance,
                this::news, this::cookbook, this::fm, this::child, this::story, this::music, this::web, this::launch, this::chat)) {
            Map<String, Object> r = type.get();
            if (r != null) return r;
        }
        return reply("unknown", "这个问题我还不会，换个问题试试吧");
    }

    private static Map<String, Object> reply(String type, String text, Object... data) {
        Map<String, Object> d = obj(data);
        return obj("result_code", 1, "type", type, "service", type.toUpperCase(), "text_read", text, "text_read_1", "",
                "is_dialog_end", true, "slots", obj(), "operation", str(d, "operation"), "data", d);
    }

    private static Map<String, Object> ask(Map<String, Object> reply) {
        return put(reply, "is_dialog_end", false);
    }

    private boolean has(String regex) {
        return Pattern.compile(regex).matcher(question).find();
    }

    private static String find(String regex, String s) {
        Matcher x = Pattern.compile(regex).matcher(s);
        if (!x.find()) return null;
        for (int g = 1; g <= x.groupCount(); g++) if (x.group(g) != null) return x.group(g);
        return x.group();
    }

    static int num(String s) {
        if (s.matches("\\d+")) return Integer.parseInt(s);
        int total = 0, cur = 0;
        for (char c : s.toCharArray()) {
            int d = c == '两' ? 2 : "零一二三四五六七八九".indexOf(c);
            if (d >= 0) cur = d;
            else total += (c == '十' ? Math.max(cur, 1) * 10 : cur * 100) + (cur = 0);
        }
        return total + cur;
    }

    private LocalDate date() {
        Matcher x = DATE.matcher(question);
        LocalDate today = LocalDate.now();
        if (!x.find()) return null;
        int k = "昨今明后大".indexOf(x.group().charAt(0));
        if (k >= 0) return today.plusDays(k - 1);
        if (x.group(2) != null) {
            LocalDate d = today.with(DayOfWeek.MONDAY).plusDays(Math.min(6, DAYS.indexOf(x.group(2))) + 7L * x.group(1).length());
            return d.isBefore(today) ? d.plusDays(7) : d;
        }
        return x.group(3) != null ? today.withMonth(num(x.group(3))).withDayOfMonth(num(x.group(4))) : today.withDayOfMonth(num(x.group(5)));
    }

    private long span() {
        long sec = 0;
        for (Matcher s = SPAN.matcher(question); s.find(); ) {
            sec += (s.group(1) == null ? 0.5 : num(s.group(1)) + (s.group(2) == null ? 0 : 0.5)) * (s.group(3).equals("小时") ? 3600 : s.group(3).equals("分钟") ? 60 : 1);
        }
        return sec;
    }

    private LocalDateTime when() {
        if (has(SPAN + "[以之]?后")) return LocalDateTime.now().plusSeconds(span()).withNano(0);
        Matcher x = TIME.matcher(question);
        if (!x.find()) return null;
        int h = num(x.group(2)), min = x.group(3) == null ? 0 : x.group(3).equals("半") ? 30 : num(x.group(4));
        h += x.group(1) != null && x.group(1).matches("下午|傍晚|晚上|今晚|明晚|中午") && h < (x.group(1).equals("中午") ? 11 : 12) ? 12 : 0;
        LocalDateTime t = (date() == null ? LocalDate.now() : date()).atTime(h % 24, min % 60);
        return date() == null && t.isBefore(LocalDateTime.now()) ? t.plusDays(1) : t;
    }

    private static long millis(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String day(LocalDate d) {
        long diff = d.toEpochDay() - LocalDate.now().toEpochDay();
        return diff >= 0 && diff <= 2 ? "今天 明天 后天".split(" ")[(int) diff] : d.getMonthValue() + "月" + d.getDayOfMonth() + "日";
    }

    private static String hm(LocalDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private static String week(LocalDate d) {
        return "星期" + DAYS.charAt(d.getDayOfWeek().getValue() - 1);
    }

    private static List<Object> city(String s) {
        for (Object row : rows("cities")) if (s.contains(at(row, 0))) return list(row);
        return null;
    }

    private static String[] cityAndPlace(String s) {
        List<Object> c = city(s);
        return c == null || !s.startsWith(at(c, 0)) ? new String[]{"", s} : new String[]{at(c, 0), s.substring(at(c, 0).length()).replaceFirst("^市?的?", "")};
    }

    private List<Object> pick(List<Object> rows) {
        List<Object> out = new ArrayList<>(rows);
        Collections.rotate(out, (int) (System.currentTimeMillis() / 1000 % Math.max(1, out.size())));
        for (Object row : rows) if (question.contains(at(row, 0))) out.add(0, out.remove(out.indexOf(row)));
        return out;
    }

    private Map<String, Object> translate() {
        String w = find("^把(.+?)翻译成|^翻译(?:一下)?(.+)$|^(.+?)用?(?:英语|英文|中文)(?:怎么说|是什么)|^([A-Za-z ]+)是什么意思$", question);
        if (w == null) return null;
        w = w.replaceAll("[“”\"《》：:]|用?(英语|英文|中文)(怎么说|是什么)?$", "").trim();
        for (Object row : rows("dict")) {
            String to = at(row, 0).equals(w) ? at(row, 1) : at(row, 1).equalsIgnoreCase(w) ? at(row, 0) : null;
            if (to != null) return put(reply("chat", to, "word", w, "translate", to, "audioUrl", media(base, "audio", to)), "service", "TRANSLATION");
        }
        return reply("chat", "抱歉，我还不会翻译“" + w + "”");
    }

    private Map<String, Object> dialogue() {
        String[] ops = {"pause", "暂停|暂停播放|停一下", "continue", "继续|继续播放|接着放", "stop", "停止|停止播放|停|别放了|不听了",
                "next", "下一首|下一曲|下一个|换一首|切歌", "pre", "上一首|上一曲|上一个", "repeat", "重播|重新播放|再放一遍|再听一遍"};
        for (int k = 0; k < ops.length; k += 2) if (question.matches("(" + ops[k + 1] + ")[吧了]?")) return reply("dialogue", question, "operation", ops[k]);
        return null;
    }

    private Map<String, Object> settings() {
        String onOff = has("关|断开|退出") ? "off" : has("开|连接") ? "on" : "check";
        String[] s = has("飞行模式") ? new String[]{"airplane_mode", "飞行模式", onOff.equals("off") ? "off" : "on"} : has("蓝牙") ? new String[]{"bluetooth", "蓝牙", onOff}
                : has("(?i)wifi|wlan|无线网") ? new String[]{"wifi", "WiFi", onOff} : has("移动网络|移动数据|流量") ? new String[]{"network", "移动网络", onOff}
                : has("亮度|太暗|太亮") ? new String[]{"brightness", "亮度", has("亮一|调亮|调高|太暗|大") ? "up" : has("暗一|调暗|调低|太亮|小") ? "down" : "check"}
                : has("音量|声音|静音|大声|小声") ? new String[]{"volume", "音量", has("取消静音|打开声音") ? "on" : has("静音|关闭声音") ? "off" : has("最大") ? "max"
                : has("最小") ? "min" : has("大|高|增|加|响") ? "up" : has("小|低|减|轻") ? "down" : "check"} : null;
        if (s == null) return null;
        String verb = "调高 调低 调到最大 调到最小 打开 关闭 打开".split(" ")[Arrays.asList("up", "down", "max", "min", "on", "off", "check").indexOf(s[2])];
        return reply("settings", "好的，已为您" + verb + s[1] + (s[2].equals("check") ? "设置" : ""), "option", s[0], "value", s[2]);
    }

    private Map<String, Object> alarm() {
        if (has("倒计时|计时") && !has("闹钟")) {
            long s = span();
            return reply("alarm", "好的，开始" + (s >= 60 ? s / 60 + "分钟" : "") + (s % 60 > 0 ? s % 60 + "秒" : "") + "倒计时", s > 0 ? new Object[]{"operation", "timer", "length", s} : new Object[]{"operation", "timer"});
        }
        LocalDateTime t = when();
        if (!has("闹钟|起床|叫醒") && !(has("叫我") && t != null)) return null;
        String op = has("查看|看看|有哪些|我的闹钟") ? "show" : has("取消|删除|关掉|不要") ? "cancel" : "set", w = find("每个?(?:周|星期)([" + DAYS + "])", question);
        String repeat = has("每天|天天") ? "every day" : has("每个?周末") ? "every weekend" : w != null ? "every " + DayOfWeek.of(Math.min(6, DAYS.indexOf(w)) + 1).name().toLowerCase() : "";
        String on = repeat.isEmpty() ? t == null ? "" : day(t.toLocalDate()) : repeat.equals("every day") ? "每天" : w == null ? "每周末" : "每周" + w;
        String text = op.equals("show") ? "为您打开闹钟列表" : t == null ? op.equals("set") ? "请问您要设置几点的闹钟？" : "为您打开闹钟，请选择要取消的闹钟"
                : (op.equals("set") ? "好的，已为您设置" + on : "好的，已为您取消") + hm(t) + "的闹钟";
        Map<String, Object> r = reply("alarm", text, "operation", op, "repeat_days", repeat);
        if (t != null) put(map(r.get("data")), "hour", t.getHour(), "minute", t.getMinute());
        return t == null && op.equals("set") ? ask(r) : r;
    }

    private Map<String, Object> schedule() {
        if (!has("日程|行程|提醒我|提醒一下|备忘|安排|会议")) return null;
        LocalDateTime t = when();
        LocalDate on = t != null ? t.toLocalDate() : date() != null ? date() : LocalDate.now();
        if (has("取消|删除")) {
            return reply("schedule", "为您找到" + day(on) + (t == null ? "" : hm(t)) + "的日程，请确认删除", "operation", "cancel",
                    "time_start", millis(t != null ? t : on.atStartOfDay()), "time_end", millis(t != null ? t.plusHours(1) : on.plusDays(1).atStartOfDay()));
        }
        if (!has("提醒") && has("查看|看看|有什么|的日程")) return reply("schedule", "为您打开" + day(on) + "的日程", "operation", "show", "time_start", millis(on.atStartOfDay()));
        t = t != null ? t : on.atTime(9, 0);
        String what = question.replaceAll(DATE + "|" + TIME + "|" + SPAN + "[以之]?后|提醒我|提醒一下|记得|添加|一个|日程|行程|备忘|安排|[：:，,]", "").replaceFirst("^[在的要]+", "");
        what = what.isEmpty() ? "日程提醒" : what;
        return reply("schedule", "好的，已为您添加日程：" + day(on) + hm(t) + " " + what, "operation", "set", "content", what, "time_start", millis(t), "time_end", millis(t.plusHours(1)));
    }

    private Map<String, Object> person(String said, Object... more) {
        Map<String, Object> data = put(obj(more), "name", said, "originalName", said, "tel", "");
        if (said.matches("\\+?\\d{3,}")) return put(data, "name", "", "originalName", "", "tel", said);
        List<Object> exact = new ArrayList<>(), near = new ArrayList<>();
        synchronized (StubServer.CONTACTS) {
            for (Object o : list(StubServer.CONTACTS.get(device))) {
                Map<String, Object> c = map(o);
                String n = str(c, "name");
                Object nums = c.containsKey("numbers") ? c.get("numbers") : c.get("num");
                for (Object num : nums instanceof Map ? ((Map<?, ?>) nums).keySet() : Collections.singletonList(nums)) {
                    if (!said.isEmpty() && n.contains(said) && num != null) {
                        (n.equals(said) ? exact : near).add(obj("name", n, "num", num.toString().replaceAll("[^0-9+]", ""), "id", str(c, "contact_id")));
                    }
                }
            }
        }
        List<Object> found = exact.isEmpty() ? near : exact;
        return found.size() > 1 ? put(data, "candidates", found) : found.isEmpty() ? data : put(data, "name", map(found.get(0)).get("name"), "tel", map(found.get(0)).get("num"));
    }

    private Map<String, Object> message() {
        Matcher x = Pattern.compile("给(.+?)[发回]条?(?:短信|信息|消息)|[发回]条?(?:短信|信息|消息)给(.+?)(?=[，,：: ]|说|告诉|内容|$)").matcher(question);
        if (!x.find()) return has("[发回]条?(短信|信息|消息)") ? ask(reply("message", "请问您想发送短信给谁？", "name", "", "tel", "", "content", "")) : null;
        String said = x.group(1) != null ? x.group(1) : x.group(2), content = question.substring(x.end()).replaceFirst("^[，,：: ]*(说|内容是|告诉[他她])?[，,：: ]*", "");
        Map<String, Object> r = put(reply("message", content.isEmpty() ? "请问您想发送什么内容？" : "发送短信给" + said + "：" + content), "data", person(said, "content", content));
        return map(r.get("data")).containsKey("candidates") ? ask(put(r, "text_read", "请选择联系人：")) : content.isEmpty() ? ask(r) : r;
    }

    private Map<String, Object> contact() {
        if (has("(添加|新建|保存)联系人")) {
            String name = find("联系人[：: ]*([^0-9，,：: ]+?)(?:的?(?:电话|号码|手机)[是为]?)?(?:[0-9，,：: ]|$)", question), tel = find("\\d{3,}", question);
            return reply("contact", "新建联系人 " + name, "operation", "add", "name", name == null ? "" : name, "tel", tel == null ? "" : tel);
        }
        String said = find("(?:删除|查找|查询|找)联系人[：: ]*(.+)$|^删除(.+?)的(?:电话|号码)|^(.+?)的(?:电话|号码|手机号)(?:是多少|多少)?$|^(\\d{3,})是谁", question);
        if (said == null || has("打|拨|呼叫|短信|信息")) return null;
        boolean tel = said.matches("\\d+"), delete = has("删除");
        return reply("contact", (delete ? "删除联系人 " : "查找联系人 ") + said, "operation", delete ? "delete" : "find_field", "name", tel ? "" : said, "tel", tel ? said : "");
    }

    private Map<String, Object> call() {
        if (has("通话记录|未接来电")) return reply("call", "为您打开通话记录", "operation", "history");
        if (!has("打电话|打个电话|拨打|呼叫|打给|电话给")) return null;
        String said = find("给(.+?)打个?电话|电话给(.+)$|(?:拨打|呼叫|打给)(.+?)(?:的电话|的手机)?$", question);
        said = said == null ? "" : said.replaceAll("(一下|吧)$", "");
        Map<String, Object> r = put(reply("call", "正在为您拨打" + said + "的电话"), "text_read_1", "为您找到以下联系人：", "data", person(said, "operation", "call"));
        return said.isEmpty() ? ask(put(r, "text_read", "请问你想拨打给谁？")) : map(r.get("data")).containsKey("candidates") ? ask(r) : r;
    }

    private Map<String, Object> mapping() {
        String road = find("^(?:查一下)?(.+?)(?:现在)?的?(?:路况|交通情况|堵不堵|堵车吗|堵吗)", question);
        if (road != null || has("路况|堵车")) {
            road = road == null ? "" : cityAndPlace(road)[1];
            return reply("map", road.isEmpty() ? "请问您想查询哪条路的路况？" : "正在为您查询" + road + "的路况", "operation", "TRAFFIC_CONDITION", "road", road);
        }
        Matcher nav = Pattern.compile("^(?:导航)?从(.+?)[到去](.+?)(?:怎么走|的路线)?$|^(?:导航|带我)[到去]?(.+?)(?:怎么走)?$|^(?:我要|我想)?[去到](.+?)(?:怎么走|怎么去|的路线)$").matcher(question);
        if (nav.find()) {
            String[] from = cityAndPlace(nav.group(1) == null ? "" : nav.group(1)), to = cityAndPlace(nav.group(2) != null ? nav.group(2) : nav.group(3) != null ? nav.group(3) : nav.group(4));
            return reply("map", "好的，开始为您导航到" + to[0] + to[1], "operation", "navigation", "from", from[1], "from_city", (from[0] + from[1]).isEmpty() ? location : from[0], "to", to[1], "to_city", to[0]);
        }
        String poi = question.matches("我在哪[里儿]?|我的位置|当前位置|定位") ? "" : find("^(?:在地图上)?(?:查看|显示)?(.+?)(?:在哪里|在哪儿|在哪|的位置)$", question);
        if (poi == null || has(NEAR)) return null;
        String[] cp = cityAndPlace(poi);
        return reply("map", poi.isEmpty() ? "为您显示当前位置" : "为您找到" + poi + "的位置", "operation", "position", "poi", cp[1], "city", cp[0].isEmpty() ? here : cp[0]);
    }

    private Map<String, Object> places() {
        String food = find("餐厅|饭店|餐馆|饭馆|美食|好吃的|吃饭|火锅|烤鸭|咖啡|肯德基|快餐|小吃", question);
        if (food != null && has(NEAR + "|推荐|哪里有|想吃|找")) {
            String keyword = food.matches("饭店|餐馆|饭馆|美食|好吃的|吃饭") ? "餐厅" : food, around = find("^(?:找)?(.+?)(?:" + NEAR + ")", question);
            String[] cp = cityAndPlace(around == null || around.matches("我|这里|这") ? "" : around);
            return reply("restaurant", "为您搜索" + cp[1] + "附近的" + keyword, "keyword", keyword, "poi", cp[1], "city", cp[0].isEmpty() ? here : cp[0]);
        }
        if (!has(NEAR)) return null;
        String poi = find("(?:" + NEAR + ")的?(?:有没有|有什么|哪里有|有)?(.*?)(?:在哪里|在哪儿|在哪|呢)?$", question);
        return poi.isEmpty() || poi.equals("什么") ? ask(reply("chat", "请问您想找附近的什么？")) : reply("nearBy", "为您找到附近的" + poi, "poi", poi);
    }

    private static Map<String, Object> forecast(List<Object> c, LocalDate d) {
        // The forecast is computed here and not fetched from any weather source: each temperature
        // is interpolated between the city's January and July values along a cosine of the day of
        // year, then moved by a small offset from the day number and the city name's hash, and the
        // sky cycles through the city's listed conditions by day number.
        double season = (1 - Math.cos(2 * Math.PI * (d.getDayOfYear() - 15) / 365.25)) / 2;
        long[] t = new long[2];
        for (int k = 0; k < 2; k++) {
            double jan = ((Number) list(c.get(4)).get(k)).doubleValue(), jul = ((Number) list(c.get(5)).get(k)).doubleValue();
            t[k] = Math.round(jan + (jul - jan) * season) + (d.toEpochDay() * 7 + c.get(0).hashCode()) % 5 - 2;
        }
        String sky = at(c.get(6), (int) (d.toEpochDay() % list(c.get(6)).size()));
        return obj("date", d.toString(), "week", week(d), "city", c.get(0), "nightTemp", "" + t[0], "dayTemp", "" + t[1], "weather", t[1] <= 2 ? sky.replace("雨", "雪") : sky);
    }

    private Map<String, Object> weather() {
        if (!has("天气|气温|温度|下雨|下雪|冷不冷|热不热|几度|带伞")) return null;
        String named = find("^(.+?)的?(?:天气|气温|温度)", question);
        named = named == null ? "" : named.replaceAll(DATE + "|(未来|最近|这)(几|" + NUM + ")天|这周|一周|现在|外面|的", "");
        List<Object> c = city(question) != null ? city(question) : named.matches("\\p{IsHan}{2,5}") ? null : Amap.city(here);
        if (c == null) return named.isEmpty() ? ask(reply("chat", "请问您想查询哪个城市的天气？")) : reply("chat", "抱歉，暂时没有" + named + "的天气信息");
        String n = find("(?:未来|最近)" + NUM + "天", question);
        int days = n != null ? Math.min(7, num(n)) : has("这几天|最近几天|未来几天") ? 3 : has("这周|一周|七天") ? 7 : 1;
        List<Object> list = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (int k = 0; k < days; k++) {
            Map<String, Object> f = forecast(c, (days > 1 || date() == null ? LocalDate.now() : date()).plusDays(k));
            list.add(f);
            text.append(k > 0 ? "\n" : "").append(c.get(0)).append(' ').append(f.get("date")).append(' ').append(f.get("week")).append(' ')
                    .append(f.get("weather")).append("，气温:").append(f.get("nightTemp")).append("°-").append(f.get("dayTemp")).append('°');
        }
        String w = str(map(list.get(0)), "weather"), tip = w.matches(".*[雨雪].*") ? "有雨雪，出门记得带伞" : has("下雨|下雪|带伞") ? "不会下雨，不用带伞" : null;
        return reply("weather", text + (days == 1 && tip != null ? "\n提示:" + tip : ""), "city", c.get(0), "weather_list", list);
    }

    private Map<String, Object> finance() {
        Object stock = null;
        for (Object row : rows("stocks")) for (String name : (at(row, 0) + " " + at(row, 1) + " " + at(row, 2)).split(" ")) stock = stock == null && question.contains(name) ? row : stock;
        boolean asked = has("股价|股票|行情|涨|跌|指数|大盘|股市");
        if (stock == null || !asked) return asked ? reply("chat", "抱歉，没有找到这只股票的行情") : null;
        LocalDateTime now = LocalDateTime.now();
        long day = now.toLocalDate().toEpochDay() + at(stock, 1).hashCode() % 100, minute = now.getHour() * 60 + now.getMinute();
        // Quotes are generated and are not market data: the previous close swings up to 2% around
        // the table's stored price with the day number, and the current price swings up to 3%
        // around that with the minute of the day.
        double prev = ((Number) list(stock).get(3)).doubleValue() * (1 + Math.sin(day) / 50), open = prev * (1 + Math.sin(day * 2) / 100);
        double cur = prev * (1 + Math.sin(minute / 47.0 + day) * 0.03), v[] = {cur, cur - prev, (cur - prev) / prev * 100, open, prev, Math.max(open, cur) * 1.005, Math.min(open, cur) * 0.995};
        Map<String, Object> q = obj("name", at(stock, 0), "code", at(stock, 1), "tradingNum", (day * 37 + minute * 13) % 900 / 10.0 + 10 + "万手",
                "time", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "url", base + "page/search?q=" + enc(at(stock, 0)));
        String[] keys = "currentPrice changeAmount changeRate todayOpeningPrice yesterdayClosingPrice todayMax todayMin".split(" ");
        for (int k = 0; k < keys.length; k++) q.put(keys[k], String.format(k == 1 || k == 2 ? "%+.2f" : "%.2f", v[k]) + (k == 2 ? "%" : ""));
        String unit = at(stock, 1).equals("000001") ? "点" : "元";
        return put(reply("finance", q.get("name") + "现价" + q.get("currentPrice") + unit + "，涨跌" + q.get("changeAmount") + unit + "，涨跌幅" + q.get("changeRate")), "data", q);
    }

    private Map<String, Object> news() {
        if (!has("新闻|头条|资讯")) return null;
        List<Object> list = new ArrayList<>();
        String cat = "";
        for (Object n : rows("news")) cat = question.contains(at(n, 0)) ? at(n, 0) : cat;
        for (Object n : rows("news")) {
            if (at(n, 0).contains(cat)) list.add(obj("title", at(n, 1), "picture", media(base, "images", at(n, 0)), "url", base + "page/search?q=" + enc(at(n, 1))));
        }
        return reply("news", "为您找到" + list.size() + "条" + cat + "新闻，第一条：" + map(list.get(0)).get("title"), "news_list", list);
    }

    private Map<String, Object> cookbook() {
        if (!has("怎么做|做法|菜谱|食谱|教我做")) return null;
        String dish = null;
        for (Object row : rows("recipes")) dish = question.contains(at(row, 0)) ? at(row, 0) : dish;
        dish = dish != null ? dish : find("^教我做(.+)$|^(.+?)(?:怎么做|的做法)", question);
        dish = dish == null || dish.matches("菜|饭") ? "" : dish;
        return reply("cookbook", dish.isEmpty() ? "为您打开菜谱" : "搜索" + dish + "的菜谱", "keyword", dish, "url", base + "cookbook");
    }

    private Map<String, Object> fm() {
        List<Object> tracks = new ArrayList<>();
        for (Object o : rows("fm")) {
            String album = at(o, 0);
            if (!has(album + "|" + at(o, 1).replace(' ', '|'))) continue;
            for (Object t : list(list(o).get(2))) {
                tracks.add(obj("album_title", album, "track_title", at(t, 0), "play_url_64", media(base, "audio", album + " " + at(t, 0)),
                        "cover_url_large", media(base, "images", album), "duration", list(t).get(1),
                        "created_at", System.currentTimeMillis() - Long.parseLong(at(t, 2)) * 86400000L, "play_count", list(t).get(3)));
            }
        }
        Map<String, Object> first = tracks.isEmpty() ? null : map(tracks.get(0));
        return first == null ? null : reply("FM", "为您播放" + first.get("album_title") + "：" + first.get("track_title"), "tracks", tracks);
    }

    private Object[] songs(List<Object> rows, String album) {
        List<Object> list = new ArrayList<>();
        for (Object row : rows) {
            list.add(obj("songName", at(row, 0), "artist", at(row, 1), "musicUrl", media(base, "audio", at(row, 0)), "albumIcon", media(base, "images", album != null ? album : at(row, 2))));
        }
        return new Object[]{"song_list", list};
    }

    private Map<String, Object> child() {
        Map<String, Object> albums = map(StubServer.DATA.get("child"));
        String album = null;
        for (Map.Entry<String, Object> e : albums.entrySet()) for (Object row : list(e.getValue())) album = question.contains(at(row, 0)) ? e.getKey() : album;
        for (Object alias : rows("childAlias")) album = album == null && question.contains(at(alias, 0)) ? at(alias, 1) : album;
        if (album == null) return null;
        List<Object> rows = pick(list(albums.get(album)));
        return put(reply("child", "即将为您播放" + album + "。" + at(rows.get(0), 0), songs(rows, album)), "slots", obj("album", album));
    }

    private Map<String, Object> story() {
        List<Object> rows = pick(rows("stories"));
        if (!has("故事|童话") && !question.contains(at(rows.get(0), 0))) return null;
        return put(reply("music", "好的，为您讲述" + at(rows.get(0), 0) + "的故事", songs(rows, "儿童故事")), "operation", "STORY",
                "slots", obj("song", at(rows.get(0), 0), "album", "儿童故事", "artist", new ArrayList<>()));
    }

    private Map<String, Object> music() {
        if (!has("播放|放一首|来一首|听|唱|歌|音乐")) return null;
        String song = "", artist = "";
        for (Object row : rows("songs")) {
            song = question.contains(at(row, 0)) ? at(row, 0) : song;
            artist = question.contains(at(row, 1)) ? at(row, 1) : artist;
        }
        Matcher x = Pattern.compile("(?:播放|放一首|来一首|我想听|听|唱一首|唱)(?:一首|首)?(.+?)(?:的(.+))?$").matcher(question);
        if (song.isEmpty() && x.find()) {
            String what = (x.group(2) == null ? x.group(1) : x.group(2)).replaceAll("[《》]", "");
            artist = artist.isEmpty() && x.group(2) != null ? x.group(1) : artist;
            song = what.matches(".*(歌|音乐|曲)") || what.equals(artist) ? "" : what;
        }
        List<Object> rows = new ArrayList<>();
        for (Object row : pick(rows("songs"))) if (at(row, 0).contains(song) && at(row, 1).contains(artist)) rows.add(row);
        Map<String, Object> r = reply("music", rows.isEmpty() ? "很抱歉，没有找到" + artist + song : "即将为您播放" + at(rows.get(0), 1) + "的" + at(rows.get(0), 0), songs(rows, null));
        return put(r, "slots", obj("song", song, "album", rows.isEmpty() || song.isEmpty() ? "" : at(rows.get(0), 2), "artist", artist.isEmpty() ? new ArrayList<>() : Arrays.asList(artist)));
    }

    private Map<String, Object> web() {
        String url = find("(?:https?://)?(?:[A-Za-z0-9-]+\\.)+(?:com|cn|net|org)(?:/\\S*)?", question), q = find("^(?:搜索|搜一下|百度一下|搜)(.+)$", question);
        if (url != null) return reply("web", "为您打开" + url, "url", url.startsWith("http") ? url : "http://" + url, "text", url, "hint", "打开网址");
        return q == null ? null : reply("web", "为您搜索" + q, "url", base + "page/search?q=" + enc(q), "text", "搜索：" + q, "hint", "查看详情");
    }

    private Map<String, Object> launch() {
        String app = find("^(?:打开|启动|运行)(.+?)(?:应用|app|APP)?$", question);
        return app == null ? null : reply("launch", "正在为您打开" + app, "keyword", app);
    }

    private Map<String, Object> chat() {
        String pic = find("^(?:来|给我|发|看)(?:一张|张)?(.+?)的?(?:图片|照片)$", question);
        return pic != null ? reply("chat", media(base, "images", pic)) : has("几点|现在时间") ? reply("chat", "现在是" + LocalTime.now().format(DateTimeFormatter.ofPattern("H点mm分")))
                : has("(?i)^(你好|您好|嗨|hi|hello)") ? reply("chat", question + "！我是你的语音助手，有什么可以帮你？") : null;
    }

    static String page(String key, String word, String base) {
        StringBuilder b = new StringBuilder();
        boolean cook = key.equals("cookbook");
        if (!cook && !key.equals("page/search")) throw new IllegalArgumentException("no page " + key);
        for (Map.Entry<String, Object> e : StubServer.DATA.entrySet()) {
            if (cook != e.getKey().equals("recipes") || e.getKey().matches("codes|devices")) continue;
            for (Object row : list(e.getValue())) {
                String text = Json.write(row).replaceAll("[\\[\\]{}\"]", "").replace(",", " · ");
                if (!text.contains(word) || !cook && word.isEmpty()) continue;
                b.append(cook ? "<h2>" + at(row, 0) + "</h2><p>食材：" + at(row, 1) + "</p><ol><li>" + at(row, 2).replace("；", "</li><li>") + "</li></ol>" : "<p>" + text + "</p>");
            }
        }
        if (b.length() == 0) b.append("<p>没有找到与“").append(word.replace("<", "&lt;")).append("”相关的内容。</p>");
        String title = (key.equals("cookbook") ? word.isEmpty() ? "菜谱" : word + "的做法" : "搜索：" + word).replace("<", "&lt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + b + "</body></html>";
    }
}
