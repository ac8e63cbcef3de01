package app.random;

import android.os.Build;

import platform.DefaultRandomProvider;

import sdk.AndroidVersion;

/**
 * The provider is chosen once, when the class loads, and every caller shares that one instance.
 */
public abstract class RandomProviders {
    public static final RandomProvider randomProvider;

    static {
        Integer apiLevel = AndroidVersion.apiLevel;
        // The pooled provider is only used on known API levels below 34
        randomProvider = apiLevel == null || apiLevel.intValue() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new DefaultRandomProvider() : new PooledRandomProvider();
    }

    public RandomProviders() {
    }

    public RandomProviders(int i) {
    }
}
