package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The ids aapt gave the app's own resources (res/values/public.xml) are those of R.java. */
public class ResourceIdsTest {

    @Test
    public void aaptKeepsEveryIdOfRJava() throws Exception {
        Map<String, String> given = ids(Path.of("src/main/java/com/norsavex/livechatvideo/R.java"));
        Map<String, String> built = ids(Path.of("target/aapt-app-r/R.java"));
        Matcher pinned = Pattern.compile("<public type=\"(\\w+)\" name=\"([\\w.]+)\"")
                .matcher(Files.readString(Path.of("src/main/res/values/public.xml")));
        int matched = 0;
        while (pinned.find()) {
            String key = pinned.group(1) + "." + pinned.group(2).replace('.', '_');
            assertEquals(key, given.get(key), built.get(key));
            matched++;
        }
        assertTrue("resources pinned: " + matched, matched > 250);
    }

    private static Map<String, String> ids(Path file) throws Exception {
        Map<String, String> ids = new HashMap<>();
        String type = "";
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+) ?= ?(0x7f[0-9a-f]{6})")
                .matcher(Files.readString(file));
        while (m.find()) {
            if (m.group(1) != null) {
                type = m.group(1);
            } else {
                ids.put(type + "." + m.group(2), m.group(3));
            }
        }
        return ids;
    }
}
