// Stand-in for Minecraft's I18n: keys looked up in every assets/<namespace>/lang/en_us.json on the
// class path, with %s and %d filled from the arguments; a missing key gives the key itself.
package net.minecraft.client.resources.language;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;

/**
 * Reads only the en_us files on the class path, once, whatever language is selected; the game uses
 * the selected language, falls back to en_us and reloads with resource packs.
 */
public final class I18n {
    private static Map<String, String> language;

    private I18n() {
    }

    public static String get(String key, Object... args) {
        String pattern = language().getOrDefault(key, key);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        try {
            return String.format(pattern, values);
        } catch (IllegalFormatException e) {
            // On a bad format pattern the pattern comes back as is, where the game puts a
            // format-error note in front of it.
            return pattern;
        }
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> entries = new HashMap<>();
            try {
                ClassLoader loader = I18n.class.getClassLoader();
                for (URL root : Collections.list(loader.getResources("assets"))) {
                    for (String file : listLangFiles(root)) {
                        try (InputStream in = loader.getResourceAsStream(file)) {
                            JsonObject json = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
                            json.keySet().forEach(key -> entries.put(key, json.get(key).getAsString()));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the language files", e);
            }
            language = entries;
        }
        return language;
    }

    private static List<String> listLangFiles(URL assetsRoot) throws Exception {
        List<String> files = new ArrayList<>();
        if (assetsRoot.getProtocol().equals("jar")) {
            ((JarURLConnection) assetsRoot.openConnection()).getJarFile().stream()
                .map(entry -> entry.getName())
                .filter(name -> name.matches("assets/[^/]+/lang/en_us\\.json"))
                .forEach(files::add);
        } else {
            try (Stream<Path> namespaces = Files.list(Path.of(assetsRoot.toURI()))) {
                namespaces.filter(dir -> Files.exists(dir.resolve("lang/en_us.json")))
                    .forEach(dir -> files.add("assets/" + dir.getFileName() + "/lang/en_us.json"));
            }
        }
        return files;
    }
}
