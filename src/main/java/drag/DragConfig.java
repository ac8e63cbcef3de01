package drag;

import com.google.android.material.elevation.ElevationOverlayProvider;

/** The drawable state read when the parents' elevation changes. */
public class DragConfig {
    public ElevationOverlayProvider elevationOverlayProvider;
    public float parentElevationOffset;
}
