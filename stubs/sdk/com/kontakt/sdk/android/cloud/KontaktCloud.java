// Stand-in for the Kontakt.io Android SDK (not served by any registry): only the members this app calls.
package com.kontakt.sdk.android.cloud;

import com.kontakt.sdk.android.cloud.response.CloudCallback;
import com.kontakt.sdk.android.cloud.response.CloudError;
import com.kontakt.sdk.android.cloud.response.CloudHeaders;
import com.kontakt.sdk.android.cloud.response.paginated.Configs;
import com.kontakt.sdk.android.common.model.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cloud, kept in memory by this process: pending secure configs by beacon unique id. A config
 * leaves it once the beacon's write response for it is applied. Callbacks run on the caller's
 * thread.
 */
public class KontaktCloud {
    private static final Map<String, Config> pending = new ConcurrentHashMap<>();

    /**
     * Holds a secure config for its beacon until it is applied (what the cloud's web panel does).
     */
    public static void putSecureConfig(Config config) {
        pending.put(config.getUniqueId(), config);
    }

    public ConfigsApi configs() {
        return new ConfigsApi();
    }

    public DevicesApi devices() {
        return new DevicesApi();
    }

    public static class ConfigsApi {
        public SecureConfigsRequest secure() {
            return new SecureConfigsRequest();
        }
    }

    public static class SecureConfigsRequest {
        private String[] ids = new String[0];

        public SecureConfigsRequest withIds(String... ids) {
            this.ids = ids;
            return this;
        }

        public void execute(CloudCallback<Configs> callback) {
            List<Config> found = new ArrayList<>();
            for (String id : ids) {
                Config config = id == null ? null : pending.get(id);
                if (config != null) {
                    found.add(config);
                }
            }
            callback.onSuccess(new Configs(found), new CloudHeaders());
        }
    }

    public static class DevicesApi {
        public ApplySecureConfigsRequest applySecureConfigs(Config... configs) {
            return new ApplySecureConfigsRequest(configs);
        }
    }

    /**
     * A beacon answers a secure config write with "uniqueId:request" (see KontaktDeviceConnection);
     * only that answer applies the config.
     */
    public static class ApplySecureConfigsRequest {
        private final Config[] configs;

        ApplySecureConfigsRequest(Config[] configs) {
            this.configs = configs;
        }

        public void execute(CloudCallback<Configs> callback) {
            List<Config> applied = new ArrayList<>();
            for (Config config : configs) {
                String expected = config.getUniqueId() + ":" + config.getSecureRequest();
                if (!expected.equals(config.getSecureResponse())) {
                    callback.onError(new CloudError(422, "Secure response does not match the config",
                            new CloudError.Detail("secureResponse", "not the response to " + config.getUniqueId(), "invalid")));
                    return;
                }
                pending.remove(config.getUniqueId(), config);
                applied.add(config);
            }
            callback.onSuccess(new Configs(applied), new CloudHeaders());
        }
    }
}
