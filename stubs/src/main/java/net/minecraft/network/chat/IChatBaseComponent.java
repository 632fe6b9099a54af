// Stand-in for the Minecraft server's chat component: its plain text.
package net.minecraft.network.chat;

public class IChatBaseComponent {
    private final String text;

    public IChatBaseComponent(String text) {
        this.text = text;
    }

    public String getString() {
        return text;
    }

    /** Between JSON and components; the stand-in component keeps the text, with colours as codes and translation keys as they are. */
    public static class ChatSerializer {
        public static IChatBaseComponent a(com.google.gson.JsonElement json) {
            StringBuilder out = new StringBuilder();
            flatten(json, out);
            return new IChatBaseComponent(out.toString());
        }

        public static com.google.gson.JsonElement a(IChatBaseComponent component) {
            return new com.google.gson.JsonPrimitive(component.text);
        }

        private static void flatten(com.google.gson.JsonElement json, StringBuilder out) {
            if (json.isJsonArray()) {
                for (com.google.gson.JsonElement e : json.getAsJsonArray()) flatten(e, out);
            } else if (json.isJsonPrimitive()) {
                out.append(json.getAsString());
            } else if (json.isJsonObject()) {
                com.google.gson.JsonObject o = json.getAsJsonObject();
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
}
