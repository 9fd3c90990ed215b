/*
 * Marker type narrowing the support library's Operator to the steps a pipeline accepts.
 */
package app.vision.image.op;

import org.tensorflow.lite.support.common.Operator;

public interface TensorOperator<T> extends Operator<T> {}
