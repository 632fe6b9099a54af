// The stand-in server's table of obfuscated member names: what each name means in each emulated
// version, so one stand-in class of the shared 1.17+ packages answers for the version it emulates.
package standin;

import java.util.HashMap;
import java.util.Map;

public final class Obfuscation {
    private static final Map<String, String> MEANINGS = new HashMap<>();

    static {
        add("v1_17_R1", "PlayerChunkMap", "addEntity=track removeEntity=untrack");
        add("v1_17_R1", "WorldServer", "c=isClientSide");
        add("v1_17_R1", "Block", "h=translationKey");
        add("v1_18_R2", "Entity", "ae=id ad=type Z=customName cg=invulnerable");
        add("v1_18_R2", "WorldServer", "k=chunkProvider c=isClientSide");
        add("v1_18_R2", "Block", "h=translationKey");
        add("v1_19_R2", "Entity", "ah=id ag=type ac=customName cm=invulnerable");
        add("v1_19_R2", "WorldServer", "k=chunkProvider c=isClientSide F=entityLookup");
        add("v1_19_R2", "Block", "g=translationKey");
        add("v1_19_R3", "Entity", "af=id ae=type ab=customName cm=invulnerable");
        add("v1_19_R3", "WorldServer", "k=chunkProvider c=isClientSide E=entityLookup");
        add("v1_19_R3", "Block", "h=translationKey");
        add("v1_20_R1", "Entity", "af=id ae=type ab=customName co=invulnerable dI=dimension");
        add("v1_20_R1", "WorldServer", "k=chunkProvider c=isClientSide E=entityLookup");
        add("v1_20_R1", "Block", "f=translationKey");
        add("v1_20_R2", "Entity", "ah=id ag=type ad=customName cq=invulnerable dL=dimension");
        add("v1_20_R2", "WorldServer", "k=chunkProvider c=isClientSide E=entityLookup");
        add("v1_20_R2", "Block", "f=translationKey");
        add("v1_20_R3", "Entity", "aj=id ai=type dM=dimension af=customName cr=invulnerable");
        add("v1_20_R3", "WorldServer", "l=chunkProvider c=isClientSide G=entityLookup");
        add("v1_20_R3", "Block", "h=translationKey");
        for (String v : new String[]{"v1_18_R2", "v1_19_R2", "v1_19_R3", "v1_20_R1", "v1_20_R2", "v1_20_R3"}) {
            add(v, "PlayerChunkMap", "a=track b=untrack");
            add(v, "Item", "a=translationKey");
        }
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
