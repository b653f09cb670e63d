/*
 * Stand-in for the weather service that utils/WeatherCache asks (its 2.5 JSON API): a loopback
 * HTTP server answering the three calls the app makes, the 3-hourly forecast
 * (/data/2.5/forecast), the daily forecast (/data/2.5/forecast/daily) and the city search
 * (/data/2.5/find). It knows a small list of cities and computes each forecast from the date,
 * the time of day and the city (latitude, longitude), so answers change with the day.
 * The app reaches it through the "weatherServer" setting (see README.md). Run on its own:
 * java weatherservice.WeatherServer [port]
 */
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public final class WeatherServer {

    /** id, name, country code, latitude, longitude */
    private static final Object[][] CITIES = {
        {1, "Berlin", "DE", 52.52, 13.41},
        {2, "Hamburg", "DE", 53.55, 10.00},
        {3, "München", "DE", 48.14, 11.58},
        {4, "Wien", "AT", 48.21, 16.37},
        {5, "London", "GB", 51.51, -0.13},
        {6, "London", "CA", 42.98, -81.23},
        {7, "Paris", "FR", 48.85, 2.35},
        {8, "Paris", "US", 33.66, -95.56},
        {9, "Sydney", "AU", -33.87, 151.21},
    };

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public WeatherServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/", this::handle);
        server.start();
    }

    /** The base address to put into the app's "weatherServer" setting. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Requests answered so far. */
    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer s = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("weather service stand-in at " + s.getAddress());
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        int status = 200;
        String body;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            String q = query.get("q");
            List<Object[]> cities = q == null ? new ArrayList<Object[]>() : findCities(q);
            String units = query.get("units");
            boolean german = "de".equals(query.get("lang"));
            long now = System.currentTimeMillis() / 1000;
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body = error(405, "method not allowed");
            } else if (q == null || q.trim().length() == 0) {
                status = 400;
                body = error(400, "Nothing to geocode");
            } else if (path.equals("/data/2.5/find")) {
                body = find(cities, now, units, german);
            } else if (cities.isEmpty()) {
                status = 404;
                body = error(404, "city not found");
            } else if (path.equals("/data/2.5/forecast")) {
                body = forecast(cities.get(0), now, units, german);
            } else if (path.equals("/data/2.5/forecast/daily")) {
                String cnt = query.get("cnt");
                int days = Math.max(1, Math.min(16, cnt == null ? 7 : Integer.parseInt(cnt)));
                body = daily(cities.get(0), now, days, units, german);
            } else {
                status = 404;
                body = error(404, "Internal error");
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** "Name" or "Name,CC" (any case, spaces around the comma allowed) */
    private static List<Object[]> findCities(String q) {
        String[] parts = q.split(",");
        String name = parts[0].trim();
        String country = parts.length > 1 ? parts[1].trim() : null;
        List<Object[]> found = new ArrayList<>();
        for (Object[] city : CITIES) {
            if (((String) city[1]).equalsIgnoreCase(name)
                    && (country == null || ((String) city[2]).equalsIgnoreCase(country)))
                found.add(city);
        }
        return found;
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("cod", String.valueOf(code)).put("message", message).toString();
    }

    private static String find(List<Object[]> cities, long now, String units, boolean german) throws JSONException {
        JSONArray list = new JSONArray();
        for (Object[] city : cities) {
            Sample s = new Sample(city, now);
            list.put(new JSONObject()
                    .put("id", city[0])
                    .put("name", city[1])
                    .put("coord", new JSONObject().put("lat", city[3]).put("lon", city[4]))
                    .put("main", main(s, s.temp, s.temp, units))
                    .put("dt", now)
                    .put("wind", new JSONObject().put("speed", speed(s.wind, units)).put("deg", s.windDeg))
                    .put("sys", new JSONObject().put("country", city[2]))
                    .put("clouds", new JSONObject().put("all", s.clouds))
                    .put("weather", weather(s, german)));
        }
        return new JSONObject().put("message", "accurate").put("cod", "200")
                .put("count", list.length()).put("list", list).toString();
    }

    /** 40 samples, 3 hours apart, from the next full 3 hours (UTC) */
    private static String forecast(Object[] city, long now, String units, boolean german) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray list = new JSONArray();
        long first = (now / 10800 + 1) * 10800;
        for (int i = 0; i < 40; i++) {
            long dt = first + i * 10800L;
            Sample s = new Sample(city, dt);
            JSONObject item = new JSONObject()
                    .put("dt", dt)
                    .put("main", main(s, s.temp - 0.5, s.temp + 0.5, units))
                    .put("weather", weather(s, german))
                    .put("clouds", new JSONObject().put("all", s.clouds))
                    .put("wind", new JSONObject().put("speed", speed(s.wind, units)).put("deg", s.windDeg))
                    .put("sys", new JSONObject().put("pod", s.day ? "d" : "n"))
                    .put("dt_txt", format.format(dt * 1000));
            if (s.rain > 0)
                item.put("rain", new JSONObject().put("3h", s.rain));
            if (s.snow > 0)
                item.put("snow", new JSONObject().put("3h", s.snow));
            list.put(item);
        }
        return new JSONObject().put("cod", "200").put("message", 0).put("cnt", list.length())
                .put("list", list).put("city", city(city)).toString();
    }

    /** One item per day from today, dated at local noon, with the day's range */
    private static String daily(Object[] city, long now, int days, String units, boolean german) throws JSONException {
        long offset = Math.round((Double) city[4] / 15.0 * 3600);
        long today = Math.floorDiv(now + offset, 86400L);
        JSONArray list = new JSONArray();
        for (int d = 0; d < days; d++) {
            long midnight = (today + d) * 86400L - offset;
            Sample morn = new Sample(city, midnight + 9 * 3600);
            Sample noon = new Sample(city, midnight + 12 * 3600);
            Sample eve = new Sample(city, midnight + 18 * 3600);
            Sample night = new Sample(city, midnight + 23 * 3600);
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, rain = 0, snow = 0;
            for (int h = 0; h < 24; h += 3) {
                Sample s = new Sample(city, midnight + h * 3600);
                min = Math.min(min, s.temp);
                max = Math.max(max, s.temp);
                rain += s.rain;
                snow += s.snow;
            }
            JSONObject item = new JSONObject()
                    .put("dt", midnight + 12 * 3600)
                    .put("temp", new JSONObject().put("day", temp(noon.temp, units)).put("min", temp(min, units))
                            .put("max", temp(max, units)).put("night", temp(night.temp, units))
                            .put("eve", temp(eve.temp, units)).put("morn", temp(morn.temp, units)))
                    .put("feels_like", new JSONObject().put("day", temp(noon.feelsLike, units))
                            .put("night", temp(night.feelsLike, units)).put("eve", temp(eve.feelsLike, units))
                            .put("morn", temp(morn.feelsLike, units)))
                    .put("pressure", noon.pressure)
                    .put("humidity", noon.humidity)
                    .put("weather", weather(noon, german))
                    .put("speed", speed(noon.wind, units))
                    .put("deg", noon.windDeg)
                    .put("clouds", noon.clouds);
            if (rain > 0)
                item.put("rain", round(rain));
            if (snow > 0)
                item.put("snow", round(snow));
            list.put(item);
        }
        return new JSONObject().put("city", city(city)).put("cod", "200").put("message", 0)
                .put("cnt", list.length()).put("list", list).toString();
    }

    private static JSONObject city(Object[] city) throws JSONException {
        return new JSONObject().put("id", city[0]).put("name", city[1])
                .put("coord", new JSONObject().put("lat", city[3]).put("lon", city[4]))
                .put("country", city[2]);
    }

    private static JSONObject main(Sample s, double min, double max, String units) throws JSONException {
        return new JSONObject().put("temp", temp(s.temp, units)).put("feels_like", temp(s.feelsLike, units))
                .put("temp_min", temp(min, units)).put("temp_max", temp(max, units))
                .put("pressure", s.pressure).put("humidity", s.humidity);
    }

    private static JSONArray weather(Sample s, boolean german) throws JSONException {
        return new JSONArray().put(new JSONObject().put("id", s.code).put("main", s.group)
                .put("description", german ? s.descriptionDe : s.description).put("icon", s.icon));
    }

    /** Celsius for "metric", Fahrenheit for "imperial", else Kelvin, as the service does */
    private static double temp(double celsius, String units) {
        if ("metric".equals(units))
            return round(celsius);
        if ("imperial".equals(units))
            return round(celsius * 9 / 5 + 32);
        return round(celsius + 273.15);
    }

    private static double speed(double metresPerSecond, String units) {
        return round("imperial".equals(units) ? metresPerSecond * 2.237 : metresPerSecond);
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** The weather of one city at one time: a season by latitude, a day curve by longitude and a
     * day-to-day change drawn from the city and the date. */
    private static final class Sample {
        double temp, feelsLike, rain, snow, wind;
        int humidity, clouds, pressure, windDeg, code;
        boolean day;
        String group, description, descriptionDe, icon;

        Sample(Object[] city, long time) {
            double lat = (Double) city[3];
            double lon = (Double) city[4];
            long epochDay = Math.floorDiv(time, 86400L);
            double dayOfYear = epochDay % 365.25;
            double localHour = ((time % 86400) / 3600.0 + lon / 15.0 + 48) % 24;
            day = localHour >= 6 && localHour < 18;
            // warmest about mid-July in the north, mid-January in the south
            double season = -Math.cos(2 * Math.PI * (dayOfYear - 15) / 365.25) * (lat >= 0 ? 1 : -1);
            double mean = 28 - 0.35 * Math.abs(lat) + season * 0.22 * Math.abs(lat);
            Random dayRandom = new Random(((Integer) city[0]) * 100003L + epochDay);
            double dayShift = dayRandom.nextGaussian() * 3;
            int dayClouds = dayRandom.nextInt(101);
            double wetness = dayRandom.nextDouble();
            Random slotRandom = new Random(((Integer) city[0]) * 7919L + time / 10800);
            temp = mean + dayShift - 4 * Math.cos(2 * Math.PI * (localHour - 3) / 24) + slotRandom.nextGaussian() * 0.5;
            clouds = (int) Math.max(0, Math.min(100, dayClouds + slotRandom.nextInt(31) - 15));
            humidity = (int) Math.max(20, Math.min(100, 45 + clouds * 0.4 + slotRandom.nextInt(15)));
            wind = round(1 + slotRandom.nextDouble() * 8);
            windDeg = slotRandom.nextInt(360);
            pressure = 1000 + slotRandom.nextInt(30);
            double precipitation = clouds > 70 && wetness > 0.4 ? round((wetness - 0.4) * 10 * slotRandom.nextDouble()) : 0;
            if (temp < 0)
                snow = precipitation;
            else
                rain = precipitation;
            feelsLike = temp < 10 ? temp - 0.7 * wind : temp + (humidity - 50) * 0.05;
            if (precipitation > 0 && temp < 0) {
                code = precipitation < 1 ? 600 : precipitation < 3 ? 601 : 602;
            } else if (precipitation > 0 && temp < 2) {
                code = 611;
            } else if (precipitation > 0) {
                code = temp > 24 && precipitation > 3 ? 211 : precipitation < 1 ? 500 : precipitation < 3 ? 501 : 502;
            } else if (humidity > 95) {
                code = 701;
            } else {
                code = clouds < 11 ? 800 : clouds < 25 ? 801 : clouds < 50 ? 802 : clouds < 85 ? 803 : 804;
            }
            describe();
        }

        private void describe() {
            String[] d;
            switch (code) {
                case 211: d = new String[] {"Thunderstorm", "thunderstorm", "Gewitter", "11"}; break;
                case 500: d = new String[] {"Rain", "light rain", "leichter Regen", "10"}; break;
                case 501: d = new String[] {"Rain", "moderate rain", "mäßiger Regen", "10"}; break;
                case 502: d = new String[] {"Rain", "heavy intensity rain", "Starkregen", "10"}; break;
                case 600: d = new String[] {"Snow", "light snow", "leichter Schneefall", "13"}; break;
                case 601: d = new String[] {"Snow", "snow", "Schnee", "13"}; break;
                case 602: d = new String[] {"Snow", "heavy snow", "starker Schneefall", "13"}; break;
                case 611: d = new String[] {"Snow", "sleet", "Schneeregen", "13"}; break;
                case 701: d = new String[] {"Mist", "mist", "trüb", "50"}; break;
                case 800: d = new String[] {"Clear", "clear sky", "klarer Himmel", "01"}; break;
                case 801: d = new String[] {"Clouds", "few clouds", "ein paar Wolken", "02"}; break;
                case 802: d = new String[] {"Clouds", "scattered clouds", "Mäßig bewölkt", "03"}; break;
                case 803: d = new String[] {"Clouds", "broken clouds", "Überwiegend bewölkt", "04"}; break;
                default: d = new String[] {"Clouds", "overcast clouds", "Bedeckt", "04"}; break;
            }
            group = d[0];
            description = d[1];
            descriptionDe = d[2];
            icon = d[3] + (day ? "d" : "n");
        }
    }
}
