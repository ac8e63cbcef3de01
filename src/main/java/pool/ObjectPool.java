package pool;

import java.util.Random;

/** One java.util.Random per thread. */
public final class ObjectPool extends ThreadLocal<Object> {
    public ObjectPool(int kind) {
    }

    @Override
    protected Object initialValue() {
        return new Random();
    }
}
