/*
 * Checks several standalone helpers one at a time, each test building its own inputs rather than
 * relying on a running app. The helpers are a MAC routine, receiver registration, parcelling of a
 * bottom-sheet state, a saved-state registry with its lifecycle observer, stored device addresses
 * and a dialog task, compound-button tinting, a solver variable taking a final value, and a view
 * offset behaviour. The test that touches the static preferences resets them afterwards, so later
 * tests start from an empty store.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.CheckBox;
import android.os.Parcel;

import androidx.lifecycle.Lifecycle;

import com.calrovo.musicbrain.R;

import app.ble.ActivityTask;
import app.broadcast.ReceiverCompat;
import app.ble.UpdateHelper;
import app.sheet.BottomSheetState;
import app.solver.LinearSystem;
import app.solver.SolverRow;
import app.solver.SolverVariable;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import state.RestoreStateProvider;
import state.StartStopObserver;
import state.StateRegistry;

/** Library pieces answer when called with proper inputs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void poly1305TagOfRfc8439Vector() {
        // The hex key decodes to 32 bytes, and together with this message it must give the fixed
        // expected tag shown in hex.
        byte[] key = UpdateHelper.hexToBytes("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b");
        byte[] tag = UpdateHelper.poly1305Mac(key, "Cryptographic Forum Research Group".getBytes(StandardCharsets.US_ASCII));
        assertEquals("a8061dc1305136c6c22b8baf0c0127a9", UpdateHelper.bytesToHex(tag));
        try {
            // A 16-byte key is refused with IllegalArgumentException, since Poly1305 takes a
            // 32-byte one-time key.
            UpdateHelper.poly1305Mac(new byte[16], new byte[1]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void notExportedReceiverKeepsItsFlagOnAndroid13() {
        Context app = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        ReceiverCompat.registerReceiverCompat(app, receiver, new IntentFilter("lib.PING"), null, null, Context.RECEIVER_NOT_EXPORTED);
        // The shadow's list of registered receivers must show the same receiver instance, with the
        // not-exported flag passed through unchanged.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver == receiver && w.flags == Context.RECEIVER_NOT_EXPORTED));
    }

    @Test
    public void bottomSheetStateSurvivesParcel() {
        Parcel in = Parcel.obtain();
        // Builds the parcel in the layout CREATOR reads: a leading parcelable (null here), then
        // state, peekHeight, fitToContents, hideable and skipCollapsed as ints, where 0 gives
        // false and 1 gives true.
        in.writeParcelable(null, 0);
        for (int v : new int[] {3, 120, 0, 1, 1}) in.writeInt(v);
        in.setDataPosition(0);
        BottomSheetState first = BottomSheetState.CREATOR.createFromParcel(in);
        Parcel out = Parcel.obtain();
        // Writing the state and reading it back proves that writeToParcel emits fields in the same
        // order createFromParcel reads them.
        first.writeToParcel(out, 0);
        out.setDataPosition(0);
        BottomSheetState second = BottomSheetState.CREATOR.createFromParcel(out);
        assertEquals(3, second.state);
        assertEquals(120, second.peekHeight);
        assertFalse(second.fitToContents);
        assertTrue(second.hideable);
        assertTrue(second.skipCollapsed);
    }

    @Test
    public void savedStateRegisterAndConsume() {
        StateRegistry registry = new StateRegistry();
        RestoreStateProvider provider = new RestoreStateProvider(registry);
        try {
            // Registration under this key is rejected, and consuming the key before any state is
            // restored throws IllegalStateException.
            registry.registerSavedStateProvider("androidx.savedstate.Restarter", provider);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            registry.consumeRestoredStateForKey("androidx.savedstate.Restarter");
            fail();
        } catch (IllegalStateException expected) {
        }
        Bundle saved = new Bundle();
        saved.putBundle("androidx.savedstate.Restarter", provider.saveState());
        // Restored state is installed by assigning savedState and setting hasTintMode directly.
        // Consuming the key then returns the stored bundle, whose classes_to_restore list is
        // empty.
        registry.savedState = saved;
        registry.hasTintMode = true;
        Bundle restored = registry.consumeRestoredStateForKey("androidx.savedstate.Restarter");
        assertTrue(restored.getStringArrayList("classes_to_restore").isEmpty());
        // Consuming the only key empties the registry's saved state, so a second consume returns
        // null instead of throwing.
        assertNull(registry.savedState);
        assertNull(registry.consumeRestoredStateForKey("androidx.savedstate.Restarter"));

        StartStopObserver observer = new StartStopObserver(registry);
        // Only ON_START sets started: ON_STOP clears it and ON_RESUME leaves it unchanged.
        observer.onStateChanged(null, Lifecycle.Event.ON_STOP);
        assertFalse(registry.started);
        observer.onStateChanged(null, Lifecycle.Event.ON_RESUME);
        assertFalse(registry.started);
        observer.onStateChanged(null, Lifecycle.Event.ON_START);
        assertTrue(registry.started);
    }

    @Test
    public void savedAddressesAndBleUnsupportedDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // prefs is a static cache, and clearing it makes the helpers rebuild it from this
        // activity.
        UpdateHelper.prefs = null; // built again from this test's context
        assertNull(UpdateHelper.loadAddress(activity, "last_mac", "brain device"));
        // Saving an empty address leaves nothing loadable, so load still returns null.
        UpdateHelper.saveAddress(activity, "last_mac", "", "brain device");
        assertNull(UpdateHelper.loadAddress(activity, "last_mac", "brain device"));
        UpdateHelper.saveAddress(activity, "last_mac", "C0:FF:EE:00:00:01", "brain device");
        assertEquals("C0:FF:EE:00:00:01", UpdateHelper.loadAddress(activity, "last_mac", "brain device"));
        // Clears the stored entries and the cached prefs so that other tests do not see this
        // address.
        UpdateHelper.getSecurePrefs(activity).edit().clear().commit();
        UpdateHelper.prefs = null;

        // Running the task with this activity opens an alert dialog, which is checked below by its
        // message text.
        new ActivityTask(activity, 0).run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("当前设备不支持BLE", Shadows.shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void compoundButtonTintFromAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CheckBox box = new CheckBox(activity);
        StateRegistry helper = new StateRegistry(box);
        // Attribute values are given as strings: "#ffff0000" parses to the opaque default tint
        // colour 0xffff0000, and "src_in" maps to PorterDuff SRC_IN.
        helper.loadFromAttributes(Robolectric.buildAttributeSet().addAttribute(R.attr.buttonTint, "#ffff0000")
                .addAttribute(R.attr.buttonTintMode, "src_in").build(), 0);
        assertEquals(0xffff0000, box.getButtonTintList().getDefaultColor());
        assertEquals(PorterDuff.Mode.SRC_IN, box.getButtonTintMode());
        // Here the same class is driven as a tint helper: savedState holds the tint list, and
        // hasTintList marks it as present before applyButtonTint runs.
        helper.savedState = ColorStateList.valueOf(0xff0000ff);
        helper.hasTintList = true;
        helper.applyButtonTint();
        assertNotNull(box.getButtonDrawable());
    }

    @Test
    public void finalValueReachesRows() {
        SolverVariable x = new SolverVariable(5);
        SolverRow row = new SolverRow();
        row.constantValue = 1;
        row.variables.put(x, 2f);
        // Adding the same row a second time keeps a single entry, so rowCount stays at 1.
        x.addRow(row);
        x.addRow(row);
        assertEquals(1, x.rowCount);
        // Substitutes x = 3 into the row: the constant 1 plus coefficient 2 times 3 gives 7. The
        // row is then dropped from x, leaving rowCount at 0, and x is marked dirty.
        x.applyValue(new LinearSystem(), 3);
        assertEquals(7f, row.constantValue, 0f);
        assertEquals(0, x.rowCount);
        assertTrue(x.dirty);
    }

    @Test
    public void layoutBehaviourKeepsTheChildAtItsLaidOutPlace() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        androidx.coordinatorlayout.widget.CoordinatorLayout parent = new androidx.coordinatorlayout.widget.CoordinatorLayout(context);
        android.view.View child = new android.view.View(context);
        // An empty anonymous subclass, so only the behaviour's base logic runs.
        app.behavior.ViewOffsetBehavior behavior = new app.behavior.ViewOffsetBehavior() { };
        androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams params = new androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams(100, 50);
        params.setBehavior(behavior);
        parent.addView(child, params);
        int exactly = android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY);
        // Measuring and laying out the parent at exactly 400 by 400 makes it lay out the child
        // through the behaviour.
        parent.measure(exactly, exactly);
        parent.layout(0, 0, 400, 400);
        // The behaviour's offset helper now holds the child and has recorded its laid-out top. A
        // right edge of 100 shows the child kept its 100-pixel width.
        assertEquals(child, behavior.viewOffsetHelper.view);
        assertEquals(child.getTop(), behavior.viewOffsetHelper.layoutTop);
        assertEquals(100, child.getRight());
    }
}
