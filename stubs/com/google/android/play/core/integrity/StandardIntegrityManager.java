// Stands in for Play Integrity's StandardIntegrityManager and its nested request, provider and
// token types. A token is base64url JSON carrying the request hash and the package name, which
// the backend's validateToken reads; the Tasks complete on the main looper.
package com.google.android.play.core.integrity;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Every Task here succeeds once posted to the main looper, unlike Play Integrity, whose prepare
 * and token calls can fail.
 */
public class StandardIntegrityManager {

    private final String packageName;

    StandardIntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
        return completeOnMain(new StandardIntegrityTokenProvider(packageName));
    }

    private static <T> Task<T> completeOnMain(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }

    public static class PrepareIntegrityTokenRequest {
        private PrepareIntegrityTokenRequest() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            /**
             * The project number is ignored here, whereas Play Integrity uses it to select the
             * cloud project.
             */
            public Builder setCloudProjectNumber(long cloudProjectNumber) {
                return this;
            }

            public PrepareIntegrityTokenRequest build() {
                return new PrepareIntegrityTokenRequest();
            }
        }
    }

    public static class StandardIntegrityTokenRequest {
        private final String requestHash;

        private StandardIntegrityTokenRequest(String requestHash) {
            this.requestHash = requestHash;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String requestHash;

            public Builder setRequestHash(String requestHash) {
                this.requestHash = requestHash;
                return this;
            }

            public StandardIntegrityTokenRequest build() {
                return new StandardIntegrityTokenRequest(requestHash);
            }
        }
    }

    public static class StandardIntegrityTokenProvider {
        private final String packageName;

        private StandardIntegrityTokenProvider(String packageName) {
            this.packageName = packageName;
        }

        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            String payload = "{\"requestHash\":" + JSONObject.quote(request.requestHash)
                    + ",\"packageName\":" + JSONObject.quote(packageName) + "}";
            return completeOnMain(new StandardIntegrityToken(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(payload.getBytes(StandardCharsets.UTF_8))));
        }
    }

    public static class StandardIntegrityToken {
        private final String token;

        private StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }
    }
}
