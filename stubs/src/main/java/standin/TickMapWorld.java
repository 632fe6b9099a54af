// Base of the stand-in server-side worlds of 1.14 and 1.15: their entitiesById holds the entities
// they tick, and each version wraps tracked entities in its own tracker entry.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TickMapWorld extends NmsWorld {
    public final Map<Integer, Object> entitiesById = new ConcurrentHashMap<>();

    protected TickMapWorld(HostWorld host) {
        super(host);
    }

    /** The version's tracker entry for an entity. */
    protected abstract Object trackerEntry(NmsEntity entity);

    @Override
    protected void added(NmsEntity entity) {
        entitiesById.put(entity.host.getEntityId(), entity);
        host.tracker.put(entity.host.getEntityId(), trackerEntry(entity));
    }

    @Override
    protected void removed(NmsEntity entity) {
        entitiesById.values().remove(entity);
    }
}
