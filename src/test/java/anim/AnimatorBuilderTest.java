package anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimatorBuilderTest {

  @Test
  public void runsAnimatorsTogetherAndEndsWithItsOwnSet() {
    View view = new View(RuntimeEnvironment.getApplication());
    final List<Object> ended = new ArrayList<Object>();
    final AnimatorBuilder builder = new AnimatorBuilder();
    builder.playTogether(ObjectAnimator.ofFloat(view, "alpha", 0f), ObjectAnimator.ofFloat(view, "translationY", 40f));
    builder.with(ObjectAnimator.ofFloat(view, "scaleX", 2f));
    builder.setDuration(200);
    builder.addListener(new AnimListener() {
      @Override
      public void onAnimationEnd(Object animation) {
        ended.add(animation);
      }
    });
    builder.start();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

    assertEquals(0f, view.getAlpha(), 0f);
    assertEquals(40f, view.getTranslationY(), 0f);
    assertEquals(2f, view.getScaleX(), 0f);
    assertEquals(1, ended.size());
    assertTrue(builder.equals(ended.get(0)));
  }
}
