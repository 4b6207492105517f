// Stand-in for Paper's API (see README.md): a fixed number of item slots, empty ones null.
package org.bukkit.inventory;

import java.util.Arrays;

public class Inventory {

    private final ItemStack[] contents;

    public Inventory(int size) {
        contents = new ItemStack[size];
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    /** Fills the slots in order; slots past the end of items become empty. */
    public void setContents(ItemStack[] items) {
        for (int i = 0; i < contents.length; i++) {
            contents[i] = i < items.length ? items[i] : null;
        }
    }

    /** Puts the item into the first empty slot, if there is one. */
    public void addItem(ItemStack item) {
        int slot = Arrays.asList(contents).indexOf(null);
        if (slot >= 0) {
            contents[slot] = item;
        }
    }

    public void clear() {
        Arrays.fill(contents, null);
    }
}
