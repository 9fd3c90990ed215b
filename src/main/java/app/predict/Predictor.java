/*
 * Base for predictors: holds a public interpreter and a hash code computed lazily from the clock
 * times a random number.
 */
package app.predict;

import java.util.Random;

import org.raltano.nglite.Interpreter;

public abstract class Predictor {

    public int hashcode = -1;
    public           Interpreter interpreter = null;

    @Override
    public int hashCode() {

        if (hashcode == -1)
            hashcode = (int) System.currentTimeMillis() * new Random().nextInt(1000);

        return hashcode;
    }

}
