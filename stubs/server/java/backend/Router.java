// Replacement for the app's backend (a stand-in, not the real service): maps method, host and
// path pattern ("/v1.3/user/{id}/address") to a handler.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Router {

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static class Route {
        String method;
        String host;
        String[] segments;
        Handler handler;
    }

    private final List<Route> routes = new ArrayList<>();

    /** host null matches any host; "{name}" segments become path params. */
    public void register(String method, String host, String pattern, Handler handler) {
        Route route = new Route();
        route.method = method.toUpperCase();
        route.host = host;
        route.segments = pattern.split("/", -1);
        route.handler = handler;
        routes.add(route);
    }

    public Response dispatch(Request request) throws Exception {
        String[] segments = request.path.split("/", -1);
        for (Route route : routes) {
            if (!route.method.equals(request.method)
                    || (route.host != null && !route.host.equalsIgnoreCase(request.host))
                    || route.segments.length != segments.length) {
                continue;
            }
            Map<String, String> params = new HashMap<>();
            boolean matches = true;
            for (int i = 0; i < segments.length && matches; i++) {
                String part = route.segments[i];
                if (part.startsWith("{") && part.endsWith("}")) {
                    params.put(part.substring(1, part.length() - 1), Request.decode(segments[i]));
                } else {
                    matches = part.equals(segments[i]);
                }
            }
            if (matches) {
                request.pathParams.putAll(params);
                return route.handler.handle(request);
            }
        }
        return Response.error(404, "not_found");
    }
}
