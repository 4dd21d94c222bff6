/*
 * Holds one frustration signal (its type, whether a sequence has started, and a counter) and
 * writes it as a JSON object that uses the type's label instead of its enum name.
 */
package app.tracking.events;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.reporting.JsonSerializable;

public class SequenceEvent implements JsonSerializable {

    public static Logger logger = LoggerFactory.getLogger(SequenceEvent.class);
    public final FrustrationType type;
    public final Boolean sequenceStarted;
    public final Integer sequenceCounter;
    /**
     * Each label is the string written to JSON; FORM_VALIDATION_ERROR, for example, is written as
     * "formValidation".
     */
    public enum FrustrationType {
        TOO_MANY_TILTS("tooManyTilts"),
        RAGE_CLICK("rageClick"),
        DEAD_CLICK("deadClick"),
        ZOOM("zoom"),
        FORM_VALIDATION_ERROR("formValidation");

        public String label;

        FrustrationType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    public SequenceEvent(FrustrationType type, Boolean sequenceStarted, Integer sequenceCount) {
        this.type = type;
        this.sequenceStarted = sequenceStarted;
        this.sequenceCounter = sequenceCount;
    }

    @Override
    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null type, flag or counter
            // leaves that key out of the output.
            ret.put("type", type != null ? type.getLabel() : null);
            ret.put("sequenceStarted", sequenceStarted);
            ret.put("sequenceCounter", sequenceCounter);
        }catch (JSONException jsonEx) {
            // On failure the partly filled object is still returned.
            logger.logError('e', "field to parse to JSONObject", jsonEx);
        }
        return ret;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
