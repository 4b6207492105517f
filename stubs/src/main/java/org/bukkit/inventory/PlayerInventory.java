// Stand-in for Paper's API (see README.md): 36 slots, 4 armour slots and an offhand.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {

    private final Inventory armor = new Inventory(4);
    private ItemStack offhand;

    public PlayerInventory() {
        super(36);
    }

    public ItemStack[] getArmorContents() {
        return armor.getContents();
    }

    public void setArmorContents(ItemStack[] items) {
        armor.setContents(items);
    }

    public ItemStack getItemInOffHand() {
        return offhand;
    }

    public void setItemInOffHand(ItemStack item) {
        offhand = item;
    }
}
