/*
 * Collects animators into a list and, on start(), hands them all to one AnimatorSet that runs them
 * in parallel. Duration and listeners go to the set as soon as they are given. equals lets a
 * listener match the set it receives back to its builder.
 */
package anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs animators (e.g. ObjectAnimators) together as one android.animation.AnimatorSet. Animators
 * are passed as Objects; each must be an android.animation.Animator.
 */
public class AnimatorBuilder {

    private final AnimatorSet set = new AnimatorSet();
    /**
     * Filled by playTogether and with, and handed to the set only when start() runs.
     */
    private final List<Animator> together = new ArrayList<Animator>();

    /** Adds the animators to those started together by start(). */
    public AnimatorBuilder playTogether(Object... animators) {
        for (Object animator : animators) {
            // The cast throws ClassCastException here, at the call, for anything that is not an
            // Animator, not later at start().
            together.add((Animator) animator);
        }
        return this;
    }

    /** Adds one animator to those started together by start(). */
    public AnimatorBuilder with(Object animator) {
        together.add((Animator) animator);
        return this;
    }

    /** Duration of every animator of the set, in milliseconds. */
    public AnimatorBuilder setDuration(long duration) {
        set.setDuration(duration);
        return this;
    }

    public void addListener(final AnimListener listener) {
        // AnimatorListenerAdapter leaves the start and repeat callbacks empty. Only end and cancel
        // reach the AnimListener, each with the AnimatorSet as its argument.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel(animation);
            }
        });
    }

    public void start() {
        set.playTogether(together);
        set.start();
    }

    /** True for this builder and for the AnimatorSet it runs (what its listeners receive). */
    @Override
    public boolean equals(Object other) {
        return other == this || other == set;
    }

    @Override
    public int hashCode() {
        // Uses the set's hash so that the builder hashes the same as the set it claims equality
        // with.
        return set.hashCode();
    }
}
