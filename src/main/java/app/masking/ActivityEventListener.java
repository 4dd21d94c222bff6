package app.masking;

import core.PainterFactory;

/**
 * Told when an activity becomes the screen, with the key that names it.
 */
public interface ActivityEventListener extends PainterFactory {
}
