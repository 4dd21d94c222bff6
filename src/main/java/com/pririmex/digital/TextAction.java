/*
 * An action carrying primary and secondary text beside the type and two links given to Action.
 */
package com.pririmex.digital;

class TextAction extends Action {
    private String primaryText;
    private String secondaryText;

    TextAction(String type, String linkA, String linkB, String primaryText, String secondaryText) {
        super(type, linkA, linkB);
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }
}
