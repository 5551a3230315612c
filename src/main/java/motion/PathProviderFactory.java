package motion;

import animation.PathProvider;

/**
 * A factory for creating path providers.
 */
public interface PathProviderFactory {

  /**
   * Creates a {@link PathProvider} from the given values.
   */
  PathProvider createPathProvider(float startElevation, float endElevation, float progressThreshold);
}
