/*
 * Hands out Random instances from an ObjectPool created with 6, casting each returned object to
 * Random.
 */
package app.random;

import pool.ObjectPool;

import java.util.Random;

public final class PooledRandomProvider extends RandomProvider {
    public final ObjectPool randomPool = new ObjectPool(6);

    @Override
    public final Random getRandom() {
        return (Random) this.randomPool.get();
    }
}
