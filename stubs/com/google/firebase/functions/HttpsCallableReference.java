// Stands in for Firebase Cloud Functions' HttpsCallableReference: a call runs the named AppBackend
// function and completes its Task on the main looper (failing it for an unknown name).
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(new HttpsCallableResult(AppBackend.call(name, data)));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
