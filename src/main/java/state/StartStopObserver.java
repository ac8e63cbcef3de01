package state;

import androidx.lifecycle.l_2;
import androidx.lifecycle.p_2;
import androidx.lifecycle.r_2;

/* 解释：只在生命周期到 ON_START / ON_STOP 时切换 StateRegistry 的活跃状态。 */
public final class StartStopObserver implements p_2 {
    public final StateRegistry owner;

    public StartStopObserver(StateRegistry stateRegistry) {
        this.owner = stateRegistry;
    }

    @Override // androidx.lifecycle.p_2
    public final void a(r_2 source, l_2 event) {
        StateRegistry stateRegistry = this.owner;
        b2.c_2.e("this$0", stateRegistry);
        boolean isStart = true;
        if (event != l_2.ON_START) {
            isStart = false;
            if (event != l_2.ON_STOP) {
                return;
            }
        }
        stateRegistry.started = isStart;
    }
}
