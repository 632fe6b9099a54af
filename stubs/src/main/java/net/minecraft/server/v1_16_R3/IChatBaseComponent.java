// Stand-in for the Minecraft server's chat component of v1_16_R3: its plain text.
package net.minecraft.server.v1_16_R3;

public class IChatBaseComponent {
    private final String text;

    public IChatBaseComponent(String text) {
        this.text = text;
    }

    public String getString() {
        return text;
    }
}
