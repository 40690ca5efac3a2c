// Stand-in for the host platform: the session of the current login and its attributes.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.context.RequestContext;

public class SessionDAOFactory {
    /** One session per login: the console host's login makes a new request context. */
    private static final Map<RequestContext, SessionDAO> SESSIONS = new WeakHashMap<>();

    public static synchronized SessionDAO get() {
        return SESSIONS.computeIfAbsent(RequestContext.get(), k -> new SessionDAO());
    }

    public static class SessionDAO {
        private final Map<String, Object> attributes = new HashMap<>();

        public Object getAttribute(String key) {
            return attributes.get(key);
        }

        public void setAttribute(String key, Object value) {
            attributes.put(key, value);
        }
    }
}
