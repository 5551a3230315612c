package animation;

/** Provides the path that a transition's container follows; created by {@code motion.PathProviderFactory}. */
public interface PathProvider {}
