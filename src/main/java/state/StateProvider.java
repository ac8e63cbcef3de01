package state;

import android.os.Bundle;

/** Gives the state to save under its registered key. */
public interface StateProvider {
    Bundle saveState();
}
