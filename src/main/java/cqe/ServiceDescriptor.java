/*
 * Describes one CQE service (its name, endpoint URL, display name, description and required
 * parameter names) and builds sets of these from the services JSON. CqeCacheManager holds the
 * parsed set; CqeManager finds a descriptor by name, checks its required params before a call and
 * submits the request to its endpoint.
 */
package cqe;

import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;

/**
 * {@link ServiceDescriptor} provides information about CQE service
 */
public class ServiceDescriptor {

    public final String name;
    public final String endpoint;
    public final String friendlyName;
    public final String description;
    public final Set<String> requiredParams;

    public ServiceDescriptor(String name, String endpoint, String friendlyName, String description, Set<String> requiredParams) {
        this.name = name;
        this.endpoint = endpoint;
        this.friendlyName = friendlyName;
        this.description = description;
        this.requiredParams = requiredParams;
    }

    /**
     * Parses JSON response with CQE services: a "services" array whose items have
     * "name", "endpoint", "friendly_name", "description" and optional "required_params".
     *
     * @param servicesJsonString response with services info
     * @return set of CQE services
     */
    @SneakyThrows
    public static Set<ServiceDescriptor> parse(final String servicesJsonString) {
        // @SneakyThrows lets a JSONException from the constructor or parseArray escape undeclared,
        // so it reaches the caller of CqeCacheManager.store.
        return parseArray(new JSONObject(servicesJsonString));
    }

    public static Set<ServiceDescriptor> parseArray(final JSONObject serviceData) throws JSONException {
        // A missing services array, or any item lacking name, endpoint, friendly_name or
        // description, throws and fails the whole parse.
        final JSONArray services = serviceData.getJSONArray("services");
        // equals is not overridden here, so items with the same name are all kept.
        final Set<ServiceDescriptor> result = new HashSet();
        for (int i = 0; i < services.length(); i++) {
            final JSONObject service = services.getJSONObject(i);
            // required_params is optional; optJSONArray gives null when the key is absent or not
            // an array, and the StringUtils.isEmpty check guards the loop.
            final JSONArray paramsJson = service.optJSONArray("required_params");
            final Set<String> params = new HashSet();
            if (!StringUtils.isEmpty(paramsJson)) {
                for (int j = 0; j < paramsJson.length(); j++) {
                    params.add(paramsJson.getString(j));
                }
            }
            result.add(
                    new ServiceDescriptor(
                            service.getString("name"),
                            service.getString("endpoint"),
                            service.getString("friendly_name"),
                            service.getString("description"),
                            params
                    )
            );
        }
        return result;
    }

    public String getDescription() {
        return description;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getName() {
        return name;
    }

    public Set<String> getRequiredParams() {
        // Returns the live set, which CqeManager.performRequest changes by removing user_id.
        return requiredParams;
    }
}
