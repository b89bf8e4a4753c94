/*
 * Stand-in for com.google.android.gms.wallet.AutoResolveHelper (Google Pay is served only as an
 * AAR): waits for a Task and hands its outcome to the Activity's onActivityResult on the main
 * thread: RESULT_OK with the PaymentData, or RESULT_ERROR with the failure's status code under
 * WalletConstants.EXTRA_ERROR_CODE.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {
    }

    public static <TResult> void resolveTask(Task<TResult> task, final Activity activity,
            final int requestCode) {
        task.addOnCompleteListener(new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> done) {
                Intent data = new Intent();
                if (done.isSuccessful()) {
                    Object result = done.getResult();
                    if (result instanceof PaymentData) {
                        data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, (PaymentData) result);
                    }
                    deliver(activity, requestCode, Activity.RESULT_OK, data);
                } else {
                    Exception failure = done.getException();
                    int code = failure instanceof ApiException
                            ? ((ApiException) failure).getStatusCode() : CommonStatusCodes.ERROR;
                    data.putExtra(WalletConstants.EXTRA_ERROR_CODE, code);
                    deliver(activity, requestCode, RESULT_ERROR, data);
                }
            }
        });
    }

    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                    int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
