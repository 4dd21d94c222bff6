/*
 * Holds a block's type string and its ordered list of parsed actions.
 */
package com.pririmex.digital;

import java.util.ArrayList;

class ActionGroup extends Block {
    String type;
    ArrayList<Action> elements;

    ActionGroup(String type, ArrayList<Action> elements) {
        this.type = type;
        this.elements = elements;
    }
}
