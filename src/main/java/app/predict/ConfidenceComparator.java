/*
 * Orders recognitions by descending confidence, so a priority queue using it polls the most
 * confident entry first.
 */
package app.predict;

import java.util.Comparator;

import org.raltano.nglite.func.Recognition;

public final class ConfidenceComparator implements Comparator<Recognition> {
        @Override
        public int compare(Recognition o1, Recognition o2) {
          return Float.compare(o2.getConfidence(), o1.getConfidence());
        }
    }
