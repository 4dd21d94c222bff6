package json;

import org.json.JSONException;

import app.logging.Logger;
import app.logging.LoggerFactory;

public interface JsonReader {


	public enum ValueType {

		ARRAY(
			false),
		OBJECT(
			false),
		STRING(
			true),
		NUMBER(
			true),
		BOOL(
			true),
		NULL(
			true);

		public static final Logger logger = LoggerFactory.getLogger(ValueType.class);

		public boolean quoted;

		private ValueType(boolean quoted) {
			this.quoted = quoted;
		}

		public boolean isQuoted() {
			return quoted;
		}

		/**
		 * Converts from a string to the expected type. This conversion is best effort, and will return the original string 
		 * if we are unable to convert.
		 */
		public Object convert(String value) {
			// NUMBER accepts only integers, so "1.5" fails, is logged, and comes back as the
			// string.
			try {
				switch (this) {
				case BOOL:
					// Any text except "true" in any case gives false; this never throws.
					return Boolean.parseBoolean(value);
				case NUMBER:
					return Long.parseLong(value);
				default:
					return value;
				}
			}
			catch (Exception e) {
				logger.logError('e', "failed parser value=%s, type=%s", e, value, this);
				return value;
			}
		}
	}

	void parse(byte[] json, int offset, JsonHandler handler)
		throws JSONException;

}
