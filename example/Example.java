/*
 * Reads the script file named by the script system property and replays it against the app one
 * line at a time, through a Dart that prints every answer and event to standard output. Each line
 * is split into a command word and its arguments. view, listen and call go to the matching Dart
 * method, and wait lets the app run. JSON arguments go through decode first. A line that fails
 * prints its error, and the script goes on with the next line.
 */
import com.app.sastrafilm.sastra_film_mobile_app.Dart;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity, then plays the Dart side from the script named by -Dscript,
 * one line each, and prints every answer and event:
 *   view TYPE ID | listen CHANNEL | call CHANNEL METHOD [JSON] | wait MS | # comment
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Building Dart launches MainActivity, so the app is up before the first script line runs.
        Dart dart = new Dart(System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // The limit of 4 keeps a JSON argument with spaces in one word. For example, `call ch
            // m {"a": 1}` gives [call, ch, m, {"a": 1}]. A blank line gives [""], which falls to
            // default and is skipped.
            String[] words = line.trim().split("\\s+", 4);
            try {
                switch (words[0]) {
                    case "view":
                        dart.view(words[1], Integer.parseInt(words[2]));
                        break;
                    case "listen":
                        dart.listen(words[1]);
                        break;
                    case "call":
                        // The call is not awaited. A later wait line gives the answer time to come
                        // and be printed.
                        dart.call(words[1], words[2], words.length > 3 ? decode(new JSONTokener(words[3]).nextValue()) : null);
                        break;
                    case "wait":
                        dart.device.run(Long.parseLong(words[1]));
                        break;
                    default:
                        if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                            throw new IllegalArgumentException("unknown command");
                        }
                }
            } catch (Exception e) {
                // Missing words (ArrayIndexOutOfBoundsException) and bad numbers or JSON are
                // caught here like any other exception.
                System.out.println("error in line \"" + line + "\": " + e);
            }
        }
    }

    /** Hands JSON over as Flutter's codec does: objects as HashMap, lists as ArrayList. */
    private static Object decode(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(decode(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null. Strings, numbers and booleans pass through as
        // JSONTokener made them.
        return json == JSONObject.NULL ? null : json;
    }
}
