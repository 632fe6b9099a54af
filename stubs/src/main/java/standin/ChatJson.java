// The stand-in server's chat components are text: JSON components flattened with their colours as
// codes and translation keys as they are.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class ChatJson {
    private ChatJson() {
    }

    public static String text(JsonElement json) {
        StringBuilder out = new StringBuilder();
        flatten(json, out);
        return out.toString();
    }

    private static void flatten(JsonElement json, StringBuilder out) {
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) flatten(e, out);
        } else if (json.isJsonPrimitive()) {
            out.append(json.getAsString());
        } else if (json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            if (o.has("color")) {
                try {
                    out.append(org.bukkit.ChatColor.valueOf(o.get("color").getAsString().toUpperCase()));
                } catch (IllegalArgumentException ignored) {
                    // hex colours have no code
                }
            }
            if (o.has("text")) out.append(o.get("text").getAsString());
            if (o.has("translate")) out.append(o.get("translate").getAsString());
            if (o.has("extra")) flatten(o.get("extra"), out);
        }
    }
}
