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
}
