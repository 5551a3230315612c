package motion;

import android.transition.Transition;

/** A {@link Transition.TransitionListener} whose callbacks do nothing; subclasses override what they need. */
public abstract class BaseTransitionListener implements Transition.TransitionListener {

  @Override
  public void onTransitionStart(Transition transition) {}

  @Override
  public void onTransitionEnd(Transition transition) {}

  @Override
  public void onTransitionCancel(Transition transition) {}

  @Override
  public void onTransitionPause(Transition transition) {}

  @Override
  public void onTransitionResume(Transition transition) {}
}
