package geometry;

/** The shape values that {@code motion.ShapeCalculator} creates, checks and updates. */
public interface ShapeState {}
