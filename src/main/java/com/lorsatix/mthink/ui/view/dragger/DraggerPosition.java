/*
 * Four edges; DraggerView derives the drag axis and close direction from them.
 */
package com.lorsatix.mthink.ui.view.dragger;

/**
 * The edge a {@link DraggerView}'s content is held at; dragging it away from that edge closes it.
 */
public enum DraggerPosition {
    TOP, BOTTOM, LEFT, RIGHT
}
