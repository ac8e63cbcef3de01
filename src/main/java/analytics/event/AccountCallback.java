/*
 * Reports how an account manager request ended. run builds a ReportRecord from the key and count
 * given at construction plus a result code, and dispatches it as event type 305 through
 * EventReporter, with the shared EventModule as listener.
 */
package analytics.event;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import core.AppContext;

public final class AccountCallback implements AccountManagerCallback {
    public final String key;
    public final int count;

    public AccountCallback(EventModule unused, String key, int count) {
        this.key = key;
        this.count = count;
    }

    @Override
    public final void run(AccountManagerFuture accountManagerFuture) {
        // 0 when the account request produced a bundle, 1 otherwise.
        int resultCode = 1;
        // getResult blocks until the request finishes and throws if it failed or was cancelled, so
        // only a successful call reaches the assignment below; the bundle itself is never used.
        try {
            Bundle result = (Bundle) accountManagerFuture.getResult();
            resultCode = 0;
        } catch (Throwable ignored) {
        }
        Context context = AppContext.instance.context;
        EventModule module = InstanceHolder.instance;
        ReportRecord record = new ReportRecord();
        record.key = this.key;
        record.count = this.count;
        record.state = resultCode;
        EventReporter.dispatch(context, 305, module, record);
    }
}
