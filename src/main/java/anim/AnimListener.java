/*
 * Base for AnimatorBuilder listeners: its two no-op methods are called with the running
 * AnimatorSet when that set ends or is cancelled.
 */
package anim;

/**
 * Listener of an AnimatorBuilder. The argument is the running android.animation.AnimatorSet, so
 * builder.equals(animation) tells whether the callback belongs to that builder. Override what is
 * needed; the others do nothing.
 */
public abstract class AnimListener {

    public void onAnimationEnd(Object animation) {
    }

    /** Called when the set is cancelled; onAnimationEnd follows it. */
    public void onAnimationCancel(Object animation) {
    }
}
