/*
 * Callbacks a streaming parser fires with offsets into the raw byte buffer rather than strings.
 */
package json;

public interface JsonHandler
{

	void onKey(byte[] b, int offset, int length);

	void onValue(JsonReader.ValueType type, byte[] b, int offset, int length, int depth);

	void onTypedValue(JsonReader.ValueType type, byte[] key, int keyOffset, int keyLength, int offset, int length);

}
