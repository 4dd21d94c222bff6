package com.pririmex.digital;

/**
 * One element of an action group; ActionDeserializer picks the subclass by the element's type.
 */
abstract class Action {
    String type;
    String linkA;
    String linkB;

    Action(String type, String linkA, String linkB) {
        this.type = type;
        this.linkA = linkA;
        this.linkB = linkB;
    }
}
