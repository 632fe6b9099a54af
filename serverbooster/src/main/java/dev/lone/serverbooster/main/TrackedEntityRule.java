package dev.lone.serverbooster.main;

/**
 * An entity limiter rule: entities under the same rule name share its per-chunk maximum (-1 means
 * unlimited).
 */
public class TrackedEntityRule
{
    private final String name;
    private final int maxPerChunk;

    /**
     * Both values are stored as given; nothing here rejects a null name or negatives other than
     * -1.
     */
    public TrackedEntityRule(String name, int maxPerChunk)
    {
        this.name = name;
        this.maxPerChunk = maxPerChunk;
    }

    public String getName()
    {
        return name;
    }

    public int getMaxPerChunk()
    {
        return maxPerChunk;
    }
}
