/*
 * Walks a JSON byte array once with a cursor and reports each key and value to a JsonHandler as
 * offsets into that array, copying and unescaping nothing. parse resets the per-call fields and
 * calls parseValue, which dispatches on the first byte; parseObject and parseArray recurse through
 * it. A container is reported after everything inside it: for {"a":{"b":1}} the order is key a,
 * key b, value 1 for b, then the inner object for a.
 */
package json;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * A JSON parser that reports keys and values to a {@link JsonHandler} without building a tree.
 */
public class JsonStreamParser implements JsonReader {

	// characters that may occur in a number value
	public static final Set<Byte> numberChars;

	static {
		Set<Byte> numberSet = new HashSet<>();

		// Sign and exponent bytes are included, so skipNumber takes any run of these, such as
		// 1-2e, without checking number syntax.
		Collections.addAll(numberSet, (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
			(byte) '8', (byte) '9', (byte) '-', (byte) '+', (byte) 'e', (byte) 'E', (byte) '.');
		numberChars = Collections.unmodifiableSet(numberSet);
	}

	/**
	 * handler, buffer and position are per-call state, so one instance runs only one parse at a
	 * time.
	 */
	public JsonHandler handler;

	public byte[] buffer;

	public int position;

	/**
	 * keyStart holds the offset of the outermost key whose value is still being parsed; firstKey
	 * marks that the next key replaces it.
	 */
	public int keyStart = 0;
	public boolean firstKey = true;


	// Parsing routines

	@Override
	public void parse(byte[] json, int offset, JsonHandler handler) throws JSONException {
		try {
			this.handler = handler;
			this.position = offset;
			this.buffer = json;
			this.keyStart = 0;
			this.firstKey = true;

			skipWhitespace();
			parseValue(0);
		}
		finally {
			// These are cleared even on an exception, so the helper methods work only while parse
			// is running.
			this.buffer = null;
			this.handler = null;
		}
	}


	public final void parseObject(int depth) throws JSONException {
		ValueType type;
		expectChar('{');
		position += 1; //consume {
		int keyOffset;
		int keyLength;
		int valueOffset;
		int valueLength;
		skipWhitespace();
		hasMore();
		if (buffer[position] == '}') {
			position += 1;
			return;
		}
		byte separator;

		do {
			skipWhitespace();

			keyOffset = position;

			// For {"a":{"b":1}} key a at offset 1 is tracked; b is not, because firstKey stays
			// false until the value of a ends.
			if (firstKey) {
				firstKey = false;
				keyStart = keyOffset;
			}

			parseString();

			keyLength = position - keyOffset;
			// keyLength counts both quotes, so +1 and -2 give the bare key text, with escapes left
			// in place.
			handler.onKey(buffer, keyOffset + 1, keyLength - 2);

			skipWhitespace(); // optional whitespace
			expectChar(':'); // delimiter
			position += 1;
			skipWhitespace(); // optional whitespace

			// value
			valueOffset = position;
			type = parseValue(depth);
			valueLength = position - valueOffset;

			// Object string values lose their quotes here, while array elements reach onValue with
			// their quotes.
			if (type == ValueType.STRING) {
				handler.onTypedValue(type, buffer, keyOffset + 1, keyLength - 2, valueOffset + 1, valueLength - 2);
			}
			else {
				handler.onTypedValue(type, buffer, keyOffset + 1, keyLength - 2, valueOffset, valueLength);
			}
			// the tracked key is finished, so the next key gets tracked
			if (keyStart == keyOffset) {
				firstKey = true;
			}

			// trim trailing whitespace
			skipWhitespace();
			separator = buffer[position];

			position += 1;

		}
		while (separator == ',');

		expect(separator, '}');
	}

	public final void expect(byte value, char ref) throws JSONException {
		if (value != ref) {
			throw new JSONException("JSON Parse Exception");
		}
	}

	public final void expectChar(char ref) throws JSONException {
		hasMore();
		byte value = buffer[position];
		if (value != ref) {
			throw new JSONException("JSON Parse Exception");
		}
	}


	// values

	public final ValueType parseValue(int depth) throws JSONException {
		depth++;
		hasMore();
		byte m = buffer[position];
		switch (m) {
		case '[':
			parseArray(depth);
			return ValueType.ARRAY;
		case '{':
			parseObject(depth);
			return ValueType.OBJECT;
		case '"':
			parseString();
			return ValueType.STRING;
		case 't':
			parseTrue();
			return ValueType.BOOL;
		case 'f':
			parseFalse();
			return ValueType.BOOL;
		case 'n':
			parseNull();
			return ValueType.NULL;
		case '-':
		case '.':
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			skipNumber();
			return ValueType.NUMBER;
		// Literals match in either case for every letter, so NuLL is read as a null.
		case 'T':
			parseTrue();
			return ValueType.BOOL;
		case 'F':
			parseFalse();
			return ValueType.BOOL;
		case 'N':
			parseNull();
			return ValueType.NULL;
		default:
			throw new JSONException("JSON Parse Exception");
		}
	}

	public final void skipNumber() throws JsonEofException {
		while (hasMore()) {
			byte c = buffer[position];
			if (numberChars.contains(c)) {
				position += 1;
			}
			else {
				break;
			}
		}
	}

	public final void parseNull() throws JSONException {
		matchChar(0, 'n', 'N');
		matchChar(1, 'u', 'U');
		matchChar(2, 'l', 'L');
		matchChar(3, 'l', 'L');

		// Position moves only after all four letters match, so a failed literal leaves the cursor
		// on its first byte.
		position += 4;
	}


	public final void parseTrue() throws JSONException {
		matchChar(0, 't', 'T');
		matchChar(1, 'r', 'R');
		matchChar(2, 'u', 'U');
		matchChar(3, 'e', 'E');

		position += 4;
	}

	public final void parseFalse() throws JSONException {
		matchChar(0, 'f', 'F');
		matchChar(1, 'a', 'A');
		matchChar(2, 'l', 'L');
		matchChar(3, 's', 'S');
		matchChar(4, 'e', 'E');

		position += 5;
	}


	public final void parseArray(int depth) throws JSONException {
		expectChar('[');
		position += 1; //consume [

		skipWhitespace();
		// special case for empty array
		if (buffer[position] == ']') {
			position += 1;
			return;
		}
		int offset = position;
		int valueLength;
		ValueType elementType = parseValue(depth);
		valueLength = position - offset;
		skipWhitespace();
		// Elements get the array's own depth: 1 for a top-level array, while values nested inside
		// them parse at 2.
		handler.onValue(elementType, buffer, offset, valueLength, depth);

		// try parse additional elements
		while (hasMore()) {

			if (buffer[position] == ',') {
				position += 1; //consume ,
				skipWhitespace();
				offset = position;
				elementType = parseValue(depth);
				valueLength = position - offset;
				handler.onValue(elementType, buffer, offset, valueLength, depth);
				skipWhitespace();
				continue;
			}
			break;
		}

		// at this point, we are at a ] 
		expectChar(']');

		position += 1;
	}

	public final void parseString() throws JSONException {

		expectChar('"');
		position += 1; // consume "

		byte c;
		while (hasMore()) {
			c = buffer[position];
			if (c == '"') {
				break;
			}
			else if (c == '\\') {
				// A backslash skips the escaped byte too, so in "a\"b" only the last quote ends
				// the scan.
				position += 2;
			}
			else {
				position += 1;
			}
		}

		// we should be on the final "
		position += 1; // consume final "
	}


	// Parser utils

	public final void skipWhitespace() throws JsonEofException {
		while (hasMore() && Character.isWhitespace((char) buffer[position]))
			position++;
	}

	/**
	 * Never returns false: at the end of the buffer it throws JsonEofException, so every loop it
	 * guards ends by break or by that exception.
	 */
	public final boolean hasMore() throws JsonEofException {
		return ensureAvailable(0);
	}


	public final boolean ensureAvailable(int offset) throws JsonEofException {
		// Throws when the byte at position+offset is missing: with length 10 and position 8,
		// offset 1 passes and offset 2 throws. It reports keyStart+1, the first text byte of the
		// tracked key.
		if (buffer.length <= position + offset) {
			throw new JsonEofException(keyStart + 1);
		}
		return true;
	}

	public final void matchChar(int offset, char lower, char upper) throws JSONException {
		ensureAvailable(offset);
		byte found = buffer[position + offset];
		if ((found != lower) && (found != upper)) {
			throw new JSONException("JSON Parse Exception");
		}

	}
}
