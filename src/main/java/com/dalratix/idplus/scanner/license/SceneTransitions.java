package com.dalratix.idplus.scanner.license;

import androidx.transition.ChangeBounds;
import androidx.transition.Scene;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

public final class SceneTransitions {
  /**
   * Goes to the given scene using a change bounds transition
   * @param scene the scene in question
   */
  public static void applyChangeBoundsTransition(Scene scene) {
    // ChangeBounds animates only the position and size changes of views between the current and
    // target scenes.
    Transition simpleChangeBoundsTransition = new ChangeBounds();
    TransitionManager.go(scene, simpleChangeBoundsTransition);
  }
}
