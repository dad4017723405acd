/*
 * Reads default settings from the initial_value XML resource into maps keyed by the public KEY_
 * constants. Each public method walks the whole document with a pull parser. On a matching start
 * tag it hands the parser to a setEntry helper, which advances it one event and stores the
 * element's text. Any parse or conversion error surfaces as a RuntimeException that carries only
 * the original message.
 */
package com.velnenor.photoanalyzer.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.velnenor.photoanalyzer.R;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class ResourceUtil {

    private static final String SUB_TAG = "[ResourceUtil]: ";

    public static final String KEY_BATTERY_POWER_THRESHOLD = "key_battery_power_threshold";
    public static final String KEY_BACKGROUND_PROCESS_SETTING = "key_background_process_setting";
    public static final String KEY_IMAGE_FILE_DIRECTORY = "key_image_file_directory";

    private static final String TAG_BATTERY_THRESHOLD = "battery_threshold";
    private static final String TAG_BACKGROUND_SETTING = "background_setting";
    private static final String TAG_IMAGE_DIRECTORY = "image_directory";

    public static Map<String, Integer> getInitialEntry(Context context) {

        HashMap<String, Integer> initialEntry = new HashMap<String, Integer>();

        Resources res = context.getResources();
        XmlResourceParser parser = res.getXml(R.xml.initial_value);

        try {
            int event = parser.getEventType();
            // Tags are matched case-insensitively. A repeated tag overwrites the earlier value,
            // and a setting missing from the XML is simply absent from the map.
            while (XmlResourceParser.END_DOCUMENT != event) {
                if (XmlResourceParser.START_TAG == event) {
                    String tag_name = parser.getName();
                    if (TAG_BATTERY_THRESHOLD.equalsIgnoreCase(tag_name)) {
                        setEntry(initialEntry, KEY_BATTERY_POWER_THRESHOLD, parser);
                    } else if (TAG_BACKGROUND_SETTING.equalsIgnoreCase(tag_name)) {
                        setEntry(initialEntry, KEY_BACKGROUND_PROCESS_SETTING, parser);
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            // The cause itself is dropped, so a bad number such as "abc" in battery_threshold
            // shows up as a RuntimeException carrying only the NumberFormatException's message.
            throw new RuntimeException(e.getMessage());
        } finally {
            parser.close();
        }
        return initialEntry;
    }

    public static Map<String, String> getInitialEntryString(Context context) {

        HashMap<String, String> initialEntry = new HashMap<String, String>();

        Resources res = context.getResources();
        XmlResourceParser parser = res.getXml(R.xml.initial_value);

        try {
            int event = parser.getEventType();
            while (XmlResourceParser.END_DOCUMENT != event) {
                if (XmlResourceParser.START_TAG == event) {
                    String tag_name = parser.getName();
                    if (TAG_IMAGE_DIRECTORY.equalsIgnoreCase(tag_name)) {
                        setEntryString(initialEntry, KEY_IMAGE_FILE_DIRECTORY, parser);
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            parser.close();
        }
        return initialEntry;
    }

    private static void setEntry(HashMap<String, Integer> entry, String key, XmlPullParser parser)
            throws Exception {

        // This next() moves the shared parser forward, so the caller's own next() continues after
        // the text event. An empty element yields END_TAG here, and no entry is stored.
        int event = parser.next();

        if (XmlResourceParser.TEXT == event) {
            String text = parser.getText();
            // The text is parsed as a decimal int with no trimming, so surrounding whitespace
            // makes parseInt fail.
            entry.put(key, Integer.parseInt(text));
        }
    }

    private static void setEntryString(
            HashMap<String, String> entry, String key, XmlPullParser parser)
            throws Exception {
        int event = parser.next();
        if (XmlResourceParser.TEXT == event) {
            String text = parser.getText();
            // The raw text is stored as is, whitespace included.
            entry.put(key, text);
        }
    }
}
