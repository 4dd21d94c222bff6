package com.pririmex.digital;

import java.util.ArrayList;

/**
 * A survey manifest: its type and its action groups, as ResultDeserializer reads them.
 */
class SurveyManifest {
    String type;
    ArrayList<ActionGroup> elements;

    SurveyManifest(String type, ArrayList<ActionGroup> elements) {
        this.type = type;
        this.elements = elements;
    }
}
