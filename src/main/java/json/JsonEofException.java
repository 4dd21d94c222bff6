package json;

import org.json.JSONException;

/**
 * Indicates that we hit an unexpected end of file. The input was not a valid JSON document. 
 * 
 */
public class JsonEofException extends JSONException
{

	/**
	 * Holds keyStart + 1 from the parser, not the read position at failure.
	 */
	public final int position;

	public JsonEofException(int position) {
		super("Json Parse EOF Exception");
		this.position = position;
	}
}
