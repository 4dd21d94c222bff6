/*
 * Feeds UTF-8 JSON to JsonStreamParser and records each handler callback as text, so the order and
 * content of the events can be compared as a list. Object members are reported as a key followed
 * by a typed value holding the member's raw text, and array elements as values with their depth.
 * Input that is cut short fails with JsonEofException, and malformed input with JSONException.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

public class JsonStreamParserTest {

    private static List<String> parse(String json) throws JSONException {
        return parse(new JsonStreamParser(), json);
    }

    /**
     * Taking the parser as an argument lets a test reuse one parser after a failure; parsing
     * always starts at offset 0 of the byte array.
     */
    private static List<String> parse(JsonStreamParser parser, String json) throws JSONException {
        List<String> seen = new ArrayList<>();
        parser.parse(json.getBytes(StandardCharsets.UTF_8), 0, new JsonHandler() {
            public void onKey(byte[] b, int offset, int length) {
                seen.add("key " + new String(b, offset, length));
            }

            public void onValue(JsonReader.ValueType type, byte[] b, int offset, int length, int depth) {
                seen.add(type + "@" + depth + " " + new String(b, offset, length));
            }

            // The value text is read from the key array too; the expected strings show that this
            // array holds the whole document, so both ranges index into it.
            public void onTypedValue(JsonReader.ValueType type, byte[] key, int keyOffset, int keyLength, int offset, int length) {
                seen.add(new String(key, keyOffset, keyLength) + "=" + type + " " + new String(key, offset, length));
            }
        });
        return seen;
    }

    @Test
    public void reportsKeysTypedValuesAndArrayElements() throws JSONException {
        // A member's nested members come before its own typed value. Strings lose their quotes as
        // member values but keep them as array elements, and TRUE in capitals is accepted as BOOL.
        // Elements of a top-level member's array are at depth 2.
        assertEquals(List.of("key s", "s=STRING a\\\"b", "key n", "n=NUMBER -1e5", "key b", "b=BOOL TRUE",
                "key z", "z=NULL null", "key o", "key k", "k=NUMBER 1", "o=OBJECT {\"k\": 1}",
                "key a", "STRING@2 \"x\"", "BOOL@2 false", "ARRAY@2 []", "a=ARRAY [\"x\", false, []]"),
                parse("{\"s\":\"a\\\"b\", \"n\": -1e5, \"b\":TRUE, \"z\":null, \"o\":{\"k\": 1}, \"a\":[\"x\", false, []]}"));
        // Elements of a top-level array are at depth 1.
        assertEquals(List.of("NUMBER@1 1", "OBJECT@1 {}"), parse("[1,{}]"));
    }

    @Test
    public void truncatedOrMalformedDocumentsThrow() {
        // The position is the index where the open key's text begins: in {"ab": [1, 2 the letter a
        // sits at index 2.
        JsonEofException eof = assertThrows(JsonEofException.class, () -> parse("{\"ab\": [1, 2"));
        assertEquals(2, eof.position);
        // A bare number, or an object that is never closed, is also reported as cut short.
        assertThrows(JsonEofException.class, () -> parse("42"));
        assertThrows(JsonEofException.class, () -> parse("{"));
        // Malformed input that is not cut short throws the plain JSONException.
        assertEquals(JSONException.class, assertThrows(JSONException.class, () -> parse("{\"a\":1;}")).getClass());
        assertEquals(JSONException.class, assertThrows(JSONException.class, () -> parse("{\"a\":trux}")).getClass());
        // A parser used again after a failure reports where the new document's key starts.
        JsonStreamParser parser = new JsonStreamParser();
        assertThrows(JsonEofException.class, () -> parse(parser, "{\"ab\": [1, 2"));
        // Here the key cd starts at index 4, after two spaces, a brace and a quote, rather than at
        // the earlier document's 2.
        assertEquals(4, assertThrows(JsonEofException.class, () -> parse(parser, "  {\"cd\": [")).position);
    }

    @Test
    public void convertParsesNumbersAndBooleansAndFallsBackToText() {
        // A whole number becomes a Long while 1.5 stays text, BOOL compares without case so yes
        // gives false, and STRING keeps 12 as text.
        assertEquals(12L, JsonReader.ValueType.NUMBER.convert("12"));
        assertEquals("1.5", JsonReader.ValueType.NUMBER.convert("1.5"));
        assertEquals(true, JsonReader.ValueType.BOOL.convert("TRUE"));
        assertEquals(false, JsonReader.ValueType.BOOL.convert("yes"));
        assertEquals("12", JsonReader.ValueType.STRING.convert("12"));
    }
}
