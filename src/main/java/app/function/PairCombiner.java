/*
 * Declares a function type that merges two untyped values into one result.
 */
package app.function;

import base.FunctionMarker;

public interface PairCombiner extends FunctionMarker {
    Object combine(Object left, Object right);
}
