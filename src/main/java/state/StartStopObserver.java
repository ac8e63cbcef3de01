/*
 * Links a lifecycle to StateRegistry.started: ON_START sets it to true, ON_STOP sets it to false,
 * and every other event leaves it unchanged.
 */
package state;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlin.jvm.internal.Intrinsics;

/* 只在生命周期到 ON_START / ON_STOP 时切换 StateRegistry 的活跃状态。 */
public final class StartStopObserver implements LifecycleEventObserver {
    public final StateRegistry owner;

    public StartStopObserver(StateRegistry stateRegistry) {
        this.owner = stateRegistry;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        StateRegistry stateRegistry = this.owner;
        Intrinsics.checkNotNullParameter(stateRegistry, "this$0");
        boolean isStart = true;
        // e.g. ON_RESUME returns without writing anything, while ON_STOP falls through with
        // isStart false.
        if (event != Lifecycle.Event.ON_START) {
            isStart = false;
            if (event != Lifecycle.Event.ON_STOP) {
                return;
            }
        }
        stateRegistry.started = isStart;
    }
}
