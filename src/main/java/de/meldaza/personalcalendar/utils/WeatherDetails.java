/*
 * Holds the weather values of one forecast item (condition, humidity, rain, snow), groups the weather
 * display settings and maps weather condition codes to icon drawables. Field
 * initialisers create settings and locationSettings before the constructor body runs. The
 * constructor then builds the forecast, unit, text-size, icon-size and theme holders, passing each
 * one this instance. Only the text-size, icon-size and theme holders are kept in fields.
 */
package de.meldaza.personalcalendar.utils;

import unnamed.ResourceIds;
import unnamed.SettingsStore;

public final class WeatherDetails {

    public SettingsStore settings = new SettingsStore();
    public LocationSettings locationSettings = new LocationSettings(this);
    public TextSizeSettings textSizeSettings;
    public IconSizeSettings iconSizeSettings;
    public ThemeSettings themeSettings;
    // The forecast values, set by the parsers
    public WeatherCondition weather;
    public Humidity humidity = new Humidity(0);
    public Precipitation rain = new Precipitation(0f);
    public Precipitation snow = new Precipitation(0f);
    
    public WeatherDetails() {
        new ForecastSettings(this);
        new UnitSettings(this);
        textSizeSettings = new TextSizeSettings(this);
        iconSizeSettings = new IconSizeSettings(this);
        themeSettings = new ThemeSettings(this);
    }
    
    // Maps a weather condition code to its icon resource; unknown codes give 0
    public static int getWeatherIcon(final int actualId) {
        // id stays 0 for any code that is not listed, including gaps inside a listed group such as
        // 203 or 805.
        int id = 0;
        switch (actualId) {
            // Every listed 2xx code shares icon bP.
            case 200: id = ResourceIds.bP; break;
            case 201: id = ResourceIds.bP; break;
            case 202: id = ResourceIds.bP; break;
            case 210: id = ResourceIds.bP; break;
            case 211: id = ResourceIds.bP; break;
            case 212: id = ResourceIds.bP; break;
            case 221: id = ResourceIds.bP; break;
            case 230: id = ResourceIds.bP; break;
            case 231: id = ResourceIds.bP; break;
            case 232: id = ResourceIds.bP; break;
            // Every listed 3xx code shares bO, which codes 520 to 531 reuse below.
            case 300: id = ResourceIds.bO; break;
            case 301: id = ResourceIds.bO; break;
            case 302: id = ResourceIds.bO; break;
            case 310: id = ResourceIds.bO; break;
            case 311: id = ResourceIds.bO; break;
            case 312: id = ResourceIds.bO; break;
            case 313: id = ResourceIds.bO; break;
            case 314: id = ResourceIds.bO; break;
            case 321: id = ResourceIds.bO; break;
            // Codes 500 to 502 each get their own icon, while 503 and 504 share bW.
            case 500: id = ResourceIds.bR; break;
            case 501: id = ResourceIds.bU; break;
            case 502: id = ResourceIds.bV; break;
            case 503: id = ResourceIds.bW; break;
            case 504: id = ResourceIds.bW; break;
            // 511 has its own icon. The 52x and 531 codes fall back to bO.
            case 511: id = ResourceIds.bQ; break;
            case 520: id = ResourceIds.bO; break;
            case 521: id = ResourceIds.bO; break;
            case 522: id = ResourceIds.bO; break;
            case 531: id = ResourceIds.bO; break;
            // In the 6xx group, 600, 620, 621 and 622 share bY, and 611 and 612 share cb. 601,
            // 602, 615 and 616 each have their own icon.
            case 600: id = ResourceIds.bY; break;
            case 601: id = ResourceIds.bZ; break;
            case 602: id = ResourceIds.ca; break;
            case 611: id = ResourceIds.cb; break;
            case 612: id = ResourceIds.cb; break;
            case 615: id = ResourceIds.cc; break;
            case 616: id = ResourceIds.cd; break;
            case 620: id = ResourceIds.bY; break;
            case 621: id = ResourceIds.bY; break;
            case 622: id = ResourceIds.bY; break;
            // Every listed 7xx code maps to the same icon, bX.
            case 701: id = ResourceIds.bX; break;
            case 711: id = ResourceIds.bX; break;
            case 721: id = ResourceIds.bX; break;
            case 731: id = ResourceIds.bX; break;
            case 741: id = ResourceIds.bX; break;
            case 751: id = ResourceIds.bX; break;
            case 761: id = ResourceIds.bX; break;
            case 762: id = ResourceIds.bX; break;
            case 771: id = ResourceIds.bX; break;
            case 781: id = ResourceIds.bX; break;
            // Codes 800 to 804 use four icons, with 802 and 803 sharing bM.
            case 800: id = ResourceIds.bI; break;
            case 801: id = ResourceIds.bK; break;
            case 802: id = ResourceIds.bM; break;
            case 803: id = ResourceIds.bM; break;
            case 804: id = ResourceIds.bN; break;
            // Each four-digit code has an icon that none of the three-digit codes use.
            case 5000: id = ResourceIds.bT; break;
            case 5002: id = ResourceIds.bS; break;
            case 8000: id = ResourceIds.bJ; break;
            case 8010: id = ResourceIds.bL; break;
        }
        return id;
    }

}
