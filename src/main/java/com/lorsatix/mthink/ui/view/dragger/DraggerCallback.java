package com.lorsatix.mthink.ui.view.dragger;

/**
 * Told by a {@link DraggerView} how far its content is dragged and when it settles.
 */
public interface DraggerCallback {
    /** The content settled back in place after a drag. */
    void onOpen();

    /** The content was dragged away and settled off the view. */
    void onClose();

    /** The content moved; {@code rate} is the dragged share of the view's size, 0 to 1. */
    void onDrag(double rate);
}
