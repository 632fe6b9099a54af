// The stand-in server's table of obfuscated member names: what each name means in each emulated
// version, so one stand-in class of the shared 1.17+ packages answers for the version it emulates.
package standin;

import java.util.HashMap;
import java.util.Map;

public final class Obfuscation {
    private static final Map<String, String> MEANINGS = new HashMap<>();

    static {
        add("v1_20_R3", "Entity", "aj=id ai=type dM=dimension af=customName cr=invulnerable");
        add("v1_20_R3", "WorldServer", "l=chunkProvider c=isClientSide G=entityLookup");
        add("v1_20_R3", "PlayerChunkMap", "a=track b=untrack");
        add("v1_20_R3", "Block", "h=translationKey");
        add("v1_20_R3", "Item", "a=translationKey");
    }

    private Obfuscation() {
    }

    private static void add(String version, String cls, String pairs) {
        for (String pair : pairs.split(" ")) {
            String[] kv = pair.split("=");
            MEANINGS.put(version + " " + cls + "." + kv[0], kv[1]);
        }
    }

    /** What the member means in the emulated version; fails loudly for a name that version lacks. */
    public static String meaning(String cls, String name) {
        String version = ((StandInServer) org.bukkit.Bukkit.getServer()).getNmsVersion();
        String m = MEANINGS.get(version + " " + cls + "." + name);
        if (m == null) throw new NoSuchMethodError(cls + "." + name + "() does not exist in " + version);
        return m;
    }
}
