/*
 * Abstract supplier of a Random instance for code that needs random numbers.
 */
package app.random;

import java.util.Random;

/** A source of random numbers backed by a java.util.Random. */
public abstract class RandomProvider {
    public abstract Random getRandom();
}
