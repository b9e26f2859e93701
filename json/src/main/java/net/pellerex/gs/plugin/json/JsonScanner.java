/*
 * Reads JSON locale resource files into key/value resource items and counts the {{name}}
 * placeholders in values. parse opens a file in the given charset and hands it to a JsonHandler,
 * which walks the streaming parser events. Nested object keys are flattened into dotted paths, and
 * each string value is paired with the most recent key. Every token records its line and column
 * span. An array aborts the file and yields an empty list, while an I/O failure is logged and the
 * items gathered so far are returned.
 */
package net.pellerex.gs.plugin.json;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.stream.JsonLocation;
import javax.json.stream.JsonParser;

import net.pellerex.gs.common.Files;
import net.pellerex.gs.core.Position;
import net.pellerex.gs.core.ResourceScanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonScanner extends ResourceScanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonScanner.class);

    public JsonScanner(String groupId, Map<ULocale, Path> resources) {
        super(groupId, resources);
    }

    @Override
    protected List<ResourceItem> parse(ULocale locale, Path path, Charset charset) {
        JsonHandler handler = new JsonHandler(path);
        try (InputStreamReader reader = Files.open(path, charset);) {
            handler.execute(reader);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (RuntimeException ex) {
            LOGGER.warn(ex.getMessage());
            return ImmutableList.of();
        }
        return handler.items;
    }

    @Override
    protected Map<String, Integer> getFormatter(String value) {
        Pattern formatterPattern = Pattern.compile("\\{\\{(.*?)\\}\\}");
        Matcher matcher = formatterPattern.matcher(value);
        Map<String, Integer> formatter = new HashMap<>();
        while (matcher.find()) {
            String group = matcher.group(1);
            int number = formatter.getOrDefault(group, 0);
            number++;
            formatter.put(group, number);
        }
        return formatter;
    }

    private static class JsonHandler {
        private List<ResourceItem> items = Lists.newLinkedList();
        private Path path;
        /**
         * Holds the last key seen at any depth. Each string value is paired with it.
         */
        private ResourceToken currentKey = null;

        private JsonHandler(Path path) {
            this.path = path;
        }

        private ResourceToken getToken(JsonParser parser, String parent) {
            JsonLocation location = parser.getLocation();
            String content = parser.getString();
            // the parser sits after the closing quote; step back over the text and both quotes
            long startCol = location.getColumnNumber() - content.length() - 2;
            long endCol = location.getColumnNumber();
            Position position = new Position((int) location.getLineNumber(), (int) startCol,
                    (int) location.getLineNumber(),
                    (int) endCol);
            // A key "title" inside parent "menu" becomes "menu.title".
            String text = Strings.isNullOrEmpty(parent) ? content : String.format("%s.%s", parent, content);
            return new ResourceToken(text, position);
        }

        /**
         * Only top-level objects are walked; any other top-level value produces no items.
         */
        private void execute(Reader reader) {
            JsonParser parser = Json.createParser(reader);
            while (parser.hasNext()) {
                JsonParser.Event ev = parser.next();
                if (ev == JsonParser.Event.START_OBJECT) {
                    parseObject(parser, null);
                }
            }
        }

        /**
         * Consumes events up to the matching END_OBJECT, so each recursive call returns with the
         * parser just past its own object. Numbers, booleans and nulls are skipped without an
         * item.
         */
        private void parseObject(JsonParser parser, String parent) {
            while (parser.hasNext()) {
                JsonParser.Event ev = parser.next();
                if (ev == JsonParser.Event.KEY_NAME) {
                    currentKey = getToken(parser, parent);
                } else if (ev == JsonParser.Event.VALUE_STRING) {
                    // Values get no parent prefix, so their text is the raw string.
                    ResourceToken value = getToken(parser, null);
                    items.add(new ResourceItem(path, currentKey, value));
                } else if (ev == JsonParser.Event.START_ARRAY) {
                    throw new UnsupportedOperationException("array is illegal for json resource file");
                } else if (ev == JsonParser.Event.START_OBJECT) {
                    // The parent is the key's full dotted text, so depth accumulates:
                    // {"a":{"b":{"c":"x"}}} yields key "a.b.c".
                    parseObject(parser, currentKey == null ? null : currentKey.getText());
                } else if (ev == JsonParser.Event.END_OBJECT) {
                    return;
                }
            }
        }
    }
}
