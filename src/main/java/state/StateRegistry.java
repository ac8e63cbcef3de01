/*
 * One class serving two unrelated roles, picked by the constructor. With a TextView it is a tint
 * helper for a CompoundButton or CheckedTextView: savedState holds the ColorStateList, tintMode
 * the PorterDuff.Mode, and the two has-flags say which of them to apply. With no arguments it is a
 * registry of StateProvider objects kept in an insertion-ordered SafeIterableMap. In that role it
 * also has a started flag, toggled by StartStopObserver, and a savedState Bundle consumed key by
 * key. Each method casts target to its own role's type, so calling a method of the other role
 * throws ClassCastException.
 */
package state;

import androidx.appcompat.widget.TintTypedArray;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calrovo.musicbrain.R;
import com.google.android.material.internal.ViewUtils;

public final class StateRegistry {
    /**
     * Either the wrapped TextView or the SafeIterableMap of providers, depending on the
     * constructor.
     */
    public final Object target;
    /**
     * True from the no-argument constructor; after that it is only changed by StartStopObserver.
     */
    public boolean started;
    /**
     * A ColorStateList in the tint role, or the restored Bundle in the registry role.
     */
    public Parcelable savedState;
    public Object tintMode;
    public boolean hasTintList;
    /**
     * In the registry role this flag gates consumeRestoredStateForKey.
     */
    public boolean hasTintMode;

    public StateRegistry(TextView textView) {
        this.savedState = null;
        this.tintMode = null;
        this.hasTintList = false;
        this.hasTintMode = false;
        this.target = textView;
    }

    public StateRegistry() {
        this.target = new SafeIterableMap();
        this.started = true;
    }

    /**
     * Reapplies the stored tint to the button drawable; it does nothing when there is no drawable
     * or neither flag is set.
     */
    public void applyButtonTint() {
        CompoundButton target = (CompoundButton) this.target;
        Drawable buttonDrawable = CompoundButtonCompat.getButtonDrawable(target);
        if (buttonDrawable == null || !(this.hasTintList || this.hasTintMode)) {
            return;
        }
        // Mutating first keeps the tint from spreading to other views that share the same drawable
        // state.
        Drawable mutated = buttonDrawable.mutate();
        if (this.hasTintList) {
            DrawableCompat.setTintList(mutated, (ColorStateList) this.savedState);
        }
        if (this.hasTintMode) {
            DrawableCompat.setTintMode(mutated, (PorterDuff.Mode) this.tintMode);
        }
        if (mutated.isStateful()) {
            // Syncs the drawable with the view's current state so a stateful tint list picks the
            // right color at once.
            mutated.setState(target.getDrawableState());
        }
        // Set back on the view so it uses the tinted drawable.
        target.setButtonDrawable(mutated);
    }

    /**
     * Same steps as applyButtonTint, but for a CheckedTextView's check-mark drawable.
     */
    public void applyCheckMarkTint() {
        CheckedTextView target = (CheckedTextView) this.target;
        Drawable checkMarkDrawable = target.getCheckMarkDrawable();
        if (checkMarkDrawable == null || !(this.hasTintList || this.hasTintMode)) {
            return;
        }
        Drawable mutated = checkMarkDrawable.mutate();
        if (this.hasTintList) {
            DrawableCompat.setTintList(mutated, (ColorStateList) this.savedState);
        }
        if (this.hasTintMode) {
            DrawableCompat.setTintMode(mutated, (PorterDuff.Mode) this.tintMode);
        }
        if (mutated.isStateful()) {
            mutated.setState(target.getDrawableState());
        }
        target.setCheckMarkDrawable(mutated);
    }

    /* 初始化完成后取出一次性恢复包，并从 Bundle 中移除它。 */
    public Bundle consumeRestoredStateForKey(String key) {
        // Precondition: hasTintMode must be true, otherwise this throws before the bundle is
        // touched.
        if (!this.hasTintMode) {
            throw new IllegalStateException("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        }
        Bundle bundle = (Bundle) this.savedState;
        if (bundle == null) {
            return null;
        }
        // Null when the key is absent; the removal below is then a no-op.
        Bundle restored = bundle.getBundle(key);
        Bundle current = (Bundle) this.savedState;
        if (current != null) {
            current.remove(key);
        }
        BaseBundle remaining = (Bundle) this.savedState;
        // The whole bundle is dropped once its last key is taken; e.g. keys a and b: consuming a
        // leaves b, consuming b sets savedState to null and later calls return null.
        if (remaining == null || remaining.isEmpty()) {
            this.savedState = null;
        }
        return restored;
    }

    /**
     * Reads the CompoundButton styleable: it tries index 1 for the button drawable, falls back to
     * index 0, then applies a tint list from index 2 and a tint mode from index 3.
     */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        CompoundButton button = (CompoundButton) this.target;
        Context context = button.getContext();
        int[] styleable = R.styleable.CompoundButton;
        TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(context, attrs, styleable, defStyleAttr, 0);
        TypedArray typedArray = tintTypedArray.getWrappedTypeArray();
        ViewCompat.saveAttributeDataForStyleable(button, button.getContext(), styleable, attrs, tintTypedArray.getWrappedTypeArray(), defStyleAttr, 0);
        try {
            /* 属性 1 的按钮图加载成功时不再读取属性 0。 */
            boolean buttonSet = false;
            if (typedArray.hasValue(1)) {
                int resourceId = typedArray.getResourceId(1, 0);
                if (resourceId != 0) {
                    try {
                        button.setButtonDrawable(ContextCompat.getDrawable(button.getContext(), resourceId));
                        buttonSet = true;
                    } catch (Resources.NotFoundException ignored) {
                    }
                }
            }
            if (!buttonSet && typedArray.hasValue(0)) {
                int resourceId2 = typedArray.getResourceId(0, 0);
                if (resourceId2 != 0) {
                    // No catch here: a NotFoundException propagates, but the finally block still
                    // recycles the array.
                    button.setButtonDrawable(ContextCompat.getDrawable(button.getContext(), resourceId2));
                }
            }
            if (typedArray.hasValue(2)) {
                CompoundButtonCompat.setButtonTintList(button, tintTypedArray.getColorStateList(2));
            }
            if (typedArray.hasValue(3)) {
                // The -1 default stands for an absent value; parseTintMode gets null as its
                // fallback for values it does not recognize.
                CompoundButtonCompat.setButtonTintMode(button, ViewUtils.parseTintMode(typedArray.getInt(3, -1), null));
            }
        } finally {
            // Recycled in finally so the typed array is released even when reading throws.
            tintTypedArray.recycle();
        }
    }

    /* 按 key 注册状态提供者，key 已存在时抛异常。 */
    public void registerSavedStateProvider(String key, StateProvider provider) {
        SafeIterableMap providers = (SafeIterableMap) this.target;
        SafeIterableMap.Entry entry = providers.get(key);
        Object existing;
        if (entry != null) {
            existing = entry.value;
        } else {
            SafeIterableMap.Entry newEntry = new SafeIterableMap.Entry(key, provider);
            // size and the start/end links are kept in step by hand; e.g. in an empty map the new
            // entry becomes both start and end, and a second entry is linked after it and becomes
            // the new end.
            providers.size++;
            SafeIterableMap.Entry last = providers.end;
            if (last == null) {
                providers.start = newEntry;
                providers.end = newEntry;
            } else {
                last.next = newEntry;
                newEntry.previous = last;
                providers.end = newEntry;
            }
            existing = null;
        }
        if (existing != null) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
    }
}
