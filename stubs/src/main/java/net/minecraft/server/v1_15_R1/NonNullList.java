// Stand-in for the Minecraft server's NonNullList of v1_15_R1; ProtocolLib creates one at start.
package net.minecraft.server.v1_15_R1;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list = new ArrayList<>();

    public static <E> NonNullList<E> a() {
        return new NonNullList<>();
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    /**
     * Accepts null, unlike the server's NonNullList, which rejects it.
     */
    @Override
    public void add(int index, E element) {
        list.add(index, element);
    }
}
