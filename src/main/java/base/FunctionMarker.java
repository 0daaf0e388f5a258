package base;

/**
 * Marks the project's function interfaces, such as PairCombiner.
 */
public interface FunctionMarker {
}
