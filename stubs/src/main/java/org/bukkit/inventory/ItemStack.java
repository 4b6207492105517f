// Stand-in for Paper's API (see README.md): an amount of one item type, such as 3 diamond.
package org.bukkit.inventory;

public class ItemStack {

    private final String type;
    private final int amount;

    public ItemStack(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return amount + " " + type;
    }
}
