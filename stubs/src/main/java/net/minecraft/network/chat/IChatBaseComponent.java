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

    /** Between JSON and components (standin.ChatJson). */
    public static class ChatSerializer {
        public static IChatBaseComponent a(com.google.gson.JsonElement json) {
            return new IChatBaseComponent(standin.ChatJson.text(json));
        }

        /**
         * Gives a bare JSON string, where the server gives a JSON object.
         */
        public static com.google.gson.JsonElement a(IChatBaseComponent component) {
            return new com.google.gson.JsonPrimitive(component.text);
        }
    }
}
