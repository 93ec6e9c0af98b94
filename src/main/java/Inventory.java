/*
 * Holds a player's items in five slot arrays, one per category code (bag, equipment, potions,
 * gems, scrolls), each paired with a byte capacity and a byte count of occupied slots. putItem
 * places an item by its type field, and removeItemAt, setStackCount and consumeScroll free slots
 * and decrement the matching count. getIds sizes its result from that count, so the count must
 * equal the number of non-null slots. Lookups scan a category's array for the first or last itemId
 * match. The class also keeps an 18-entry buff table, a Monster array rebuilt by setMonsterCount,
 * and a map of decimal strings filled by putText.
 */
import java.util.Hashtable;

public final class Inventory {
    /**
     * Each Size field is the length its array is allocated with, and the matching Count tracks its
     * non-null slots; both are bytes, so they stay within -128 to 127.
     */
    byte bagSize;
    byte itemCount;
    byte equipSize;
    byte equipCount;
    byte potionSize;
    byte potionCount;
    byte gemSize;
    byte gemCount;
    byte scrollSize;
    byte scrollCount;
    /**
     * Allocated with 21 entries by the constructor, the same length as labels.
     */
    public byte[] extraBytes;
    public String[] labels;
    public short[] sharedShorts;
    public BagItem[] items;
    public EquipItem[] equipment;
    /**
     * Keys and values are decimal strings built by putText from an int and a short.
     */
    public Hashtable textMap;
    public PotionItem[] potions;
    public GemItem[] gems;
    public ScrollItem[] scrolls;
    /**
     * Length of buffSlots, set to 18 by the constructor.
     */
    public byte buffSlotCount;
    public byte spareCount;
    public short[] buffSlots;
    public static short pendingTicks;
    public Monster[] monsters;
    public byte monsterCount;
    public byte extraLimit;

    /**
     * The arrays must be allocated before the clear and init calls below, because those calls loop
     * up to each Size field and write into the arrays.
     */
    public Inventory() {
        this.bagSize = 60;
        this.itemCount = 0;
        this.equipSize = 12;
        this.equipCount = 0;
        this.potionSize = 20;
        this.potionCount = 0;
        this.gemSize = 20;
        this.gemCount = 0;
        this.scrollSize = 20;
        this.scrollCount = 0;
        // Twenty-one fixed display strings, kept in this order.
        this.labels = new String[]{"N.V\u1ee5", "B\u1ea3n \u0111\u1ed3 ti\u00ean gi\u1edbi", "npc d\u00e2\u0303n \u0111\u01b0\u01a1\u0300ng", "H\u01b0\u01a1\u0301ng l\u00ean", "H\u01b0\u01a1\u0301ng xu\u00f4\u0301ng", "H\u01b0\u01a1\u0301ng tra\u0301i", "H\u01b0\u01a1\u0301ng pha\u0309i", "T\u01b0\u0323 \u0111\u00f4\u0323ng di chuy\u00ea\u0309n", "Thu\u1ed9c t\u00ednh nh\u00e2n v\u1eadt", "T.B\u1ecb", "Ba\u0309o v\u00e2\u0323t", "Pha\u0301p ba\u0309o", "\u0110\u00f4\u0323i", "H\u00f2m th\u01b0 c\u00e1 nh\u00e2n", "\u0110\u00f4\u0309i ba\u0323n", "\u0110\u00f4\u0309i tri\u0323 li\u00ea\u0323u", "T\u01b0\u0323 \u0111\u00f4\u0323ng treo ma\u0301y", "T\u01b0\u0323 \u0111\u00f4\u0323ng l\u00ean thu\u0301 c\u01b0\u01a1\u0303i", "Thu\u1ed1c buzz m\u00e1u", "Thu\u1ed1c buzz mana", "H\u00f3a th\u1ea7n"};
        // This shares the array reference, so writing through sharedShorts changes
        // StringData.frames as well.
        this.sharedShorts = StringData.frames;
        this.textMap = new Hashtable();
        this.items = new BagItem[this.bagSize];
        this.equipment = new EquipItem[this.equipSize];
        this.potions = new PotionItem[this.potionSize];
        this.gems = new GemItem[this.gemSize];
        this.scrolls = new ScrollItem[this.scrollSize];
        this.buffSlotCount = 18;
        this.spareCount = 9;
        this.buffSlots = new short[this.buffSlotCount];
        this.monsters = null;
        this.monsterCount = 0;
        this.extraLimit = 6;
        // These calls only reset counts and fill slots that new arrays already hold as null;
        // initBuffs is the one that writes real values, -100 in every buff slot.
        this.clearEquipment();
        this.clearPotions();
        this.clearGems();
        this.initBuffs();
        this.clearScrolls();
        // Builds three fresh Monster objects and sets monsterCount to 3.
        this.setMonsterCount((byte)3);
        this.extraBytes = new byte[21];
    }

    /**
     * Empties four arrays and then drops the references to the bag, potion, gem, buff and scroll
     * arrays and to every Monster. Methods that index a dropped array throw NullPointerException
     * until it is reallocated, and resizeBag rebuilds only the bag.
     */
    public final void clearAll() {
        this.clearEquipment();
        this.items = null;
        this.clearPotions();
        this.potions = null;
        this.clearGems();
        this.gems = null;
        this.buffSlots = null;
        this.clearScrolls();
        this.scrolls = null;
        // monsters must hold at least monsterCount entries, as setMonsterCount leaves it.
        for (byte i = 0; i < this.monsterCount; ++i) {
            this.monsters[i] = null;
        }
        this.monsters = null;
    }

    /**
     * Builds a new BagItem with every listed field copied from source, including tier, state,
     * flag, flagged and extraFlag, which copyFields does not copy. The new object is created
     * before the null check, so a null source simply gets null back.
     */
    public final BagItem copyItem(final BagItem source) {
        final BagItem copy = new BagItem();
        if (source == null) {
            return null;
        }
        copy.itemId = source.itemId;
        copy.id = source.id;
        copy.type = source.type;
        copy.tier = source.tier;
        copy.level = source.level;
        copy.state = source.state;
        copy.flag = source.flag;
        copy.flagged = source.flagged;
        copy.durability = source.durability;
        copy.quality = source.quality;
        copy.extraFlag = source.extraFlag;
        copy.owner = source.owner;
        copy.count = source.count;
        copy.tag = source.tag;
        copy.extraId = source.extraId;
        return copy;
    }

    /**
     * Drops all bag contents and resets itemCount to 0; unlike growArray, nothing from the old
     * array is kept.
     */
    public final void resizeBag(final byte bagSize) {
        this.bagSize = bagSize;
        this.items = new BagItem[this.bagSize];
        this.itemCount = 0;
        for (int i = 0; i < this.bagSize; ++i) {
            this.items[i] = null;
        }
    }

    /**
     * Uses the first equipment slot whose itemId matches and returns what that item's applyValue
     * reports; returns false when no slot matches.
     */
    public final boolean applyEquipEffect(final int itemId, final short amount) {
        boolean applyValue = false;
        int i = 0;
        while (i < this.equipSize) {
            if (this.equipment[i] != null && this.equipment[i].itemId == itemId) {
                applyValue = this.equipment[i].applyValue(amount);
                break;
            }
            ++i;
        }
        return applyValue;
    }

    /**
     * Inserts only when the key is absent. An existing entry stays as it was, because the
     * String.valueOf result in the first branch is discarded; for example putText(7, 3) then
     * putText(7, 9) leaves "7" mapped to "3".
     */
    public final void putText(final int key, final short value) {
        final String existing;
        if ((existing = (String)this.textMap.get(String.valueOf(key))) != null) {
            String.valueOf(value);
        }
        else {
            this.textMap.put(String.valueOf(key), String.valueOf(value));
        }
    }

    /**
     * Sets the stack size of an occupied slot in categories 1 to 4; the bag, code 0, is not
     * handled. A count of 0 frees the slot and lowers the category count. The slot must hold an
     * item, or the write throws NullPointerException.
     */
    public final void setStackCount(final byte category, final byte slot, final byte count) {
        if (category == 1) {
            this.equipment[slot].count = (short)count;
            if (count == 0) {
                this.equipment[slot] = null;
                --this.equipCount;
                return;
            }
        }
        else if (category == 2) {
            this.potions[slot].count = (short)count;
            if (count == 0) {
                this.potions[slot] = null;
                --this.potionCount;
                return;
            }
        }
        else if (category == 4) {
            this.scrolls[slot].count = (short)count;
            if (count == 0) {
                this.scrolls[slot] = null;
                --this.scrollCount;
                return;
            }
        }
        else if (category == 3) {
            this.gems[slot].count = (short)count;
            if (count == 0) {
                this.gems[slot] = null;
                --this.gemCount;
            }
        }
    }

    // Category codes: 0 bag, 1 equipment, 2 potions, 3 gems, 4 scrolls.
    public final GameItem findItem(final byte category, final int itemId) {
        GameItem found = null;
        // Bag, equipment and gems return the first match at once; an unknown code falls through
        // and returns null.
        if (category == 0) {
            for (int i = 0; i < this.bagSize; ++i) {
                if (this.items[i] != null && this.items[i].itemId == itemId) {
                    return this.items[i];
                }
            }
            return found;
        }
        if (category == 1) {
            for (int i = 0; i < this.equipSize; ++i) {
                if (this.equipment[i] != null && this.equipment[i].itemId == itemId) {
                    return this.equipment[i];
                }
            }
            return found;
        }
        if (category == 2) {
            // Potions and scrolls yield the last matching slot
            for (int i = 0; i < this.potionSize; ++i) {
                if (this.potions[i] != null && this.potions[i].itemId == itemId) {
                    found = this.potions[i];
                }
            }
        }
        else if (category == 4) {
            for (int i = 0; i < this.scrollSize; ++i) {
                if (this.scrolls[i] != null && this.scrolls[i].itemId == itemId) {
                    found = this.scrolls[i];
                }
            }
        }
        else if (category == 3) {
            for (int i = 0; i < this.gemSize; ++i) {
                if (this.gems[i] != null && this.gems[i].itemId == itemId) {
                    return this.gems[i];
                }
            }
            return found;
        }
        return found;
    }

    /**
     * Returns the id field of the first equipment item with this itemId, or -1 when none matches.
     */
    public final short getEquipValue(final int itemId) {
        short value = -1;
        int i = 0;
        while (i < this.equipSize) {
            if (this.equipment[i] != null && this.equipment[i].itemId == itemId) {
                value = this.equipment[i].id;
                break;
            }
            ++i;
        }
        return value;
    }

    /**
     * Maps the first matching item's level through ColorTable.levelTable, so that level must be a
     * valid index of the table; -1 means no match.
     */
    public final int getEquipTier(final int itemId) {
        int tier = -1;
        int i = 0;
        while (i < this.equipSize) {
            if (this.equipment[i] != null && this.equipment[i].itemId == itemId) {
                tier = ColorTable.levelTable[this.equipment[i].level];
                break;
            }
            ++i;
        }
        return tier;
    }

    /**
     * Integer division truncates, so a durability of 95 gives 4 and 19 gives 0; -1 means no
     * equipment item matched.
     */
    public final int getEquipDuration(final int itemId) {
        int durability = -1;
        int i = 0;
        while (i < this.equipSize) {
            if (this.equipment[i] != null && this.equipment[i].itemId == itemId) {
                durability = this.equipment[i].durability / 20;
                break;
            }
            ++i;
        }
        return durability;
    }

    public final void clearEquipment() {
        this.equipCount = 0;
        for (int i = 0; i < this.equipSize; ++i) {
            this.equipment[i] = null;
        }
    }

    /**
     * Enlarges one category's array by amount, keeps the old slots at the same indexes and leaves
     * the new tail empty. The count is unchanged. Example: 20 potion slots grown by 5 gives 25,
     * with slots 20 to 24 null.
     */
    public final void growArray(final byte category, final int amount) {
        if (category == 0) {
            // The compound assignment narrows to byte, so the new size must stay at most 127 for
            // the array allocation to succeed.
            this.bagSize += amount;
            final BagItem[] array = new BagItem[this.bagSize];
            for (int i = 0; i < this.bagSize; ++i) {
                array[i] = null;
            }
            System.arraycopy(this.items, 0, array, 0, this.items.length);
            this.items = array;
        }
        else if (category == 1) {
            this.equipSize += amount;
            final EquipItem[] equipment = new EquipItem[this.equipSize];
            for (int j = 0; j < this.equipSize; ++j) {
                equipment[j] = null;
            }
            System.arraycopy(this.equipment, 0, equipment, 0, this.equipment.length);
            this.equipment = equipment;
        }
        else if (category == 2) {
            this.potionSize += amount;
            final PotionItem[] potions = new PotionItem[this.potionSize];
            for (int k = 0; k < this.potionSize; ++k) {
                potions[k] = null;
            }
            System.arraycopy(this.potions, 0, potions, 0, this.potions.length);
            this.potions = potions;
        }
        else if (category == 4) {
            this.scrollSize += amount;
            final ScrollItem[] scrolls = new ScrollItem[this.scrollSize];
            for (int l = 0; l < this.scrollSize; ++l) {
                scrolls[l] = null;
            }
            System.arraycopy(this.scrolls, 0, scrolls, 0, this.scrolls.length);
            this.scrolls = scrolls;
        }
        else if (category == 3) {
            this.gemSize += amount;
            final GemItem[] gems = new GemItem[this.gemSize];
            for (int m = 0; m < this.gemSize; ++m) {
                gems[m] = null;
            }
            System.arraycopy(this.gems, 0, gems, 0, this.gems.length);
            this.gems = gems;
        }
    }

    /**
     * Collects the id of each non-null slot in slot order into an array sized by the category's
     * count. Example: potions in slots 0 and 3 with potionCount 2 give [id of slot 0, id of slot
     * 3]. Returns null when the count is 0 or the code is unknown.
     */
    public final short[] getIds(final byte category) {
        short[] array = null;
        if (category == 0) {
            byte itemCount = 0;
            // If more slots are non-null than itemCount says, the write below runs past the
            // array's end.
            if (this.itemCount > 0) {
                array = new short[this.itemCount];
                for (int i = 0; i < this.bagSize; ++i) {
                    if (this.items[i] != null) {
                        array[itemCount] = this.items[i].id;
                        ++itemCount;
                    }
                }
            }
        }
        else if (category == 1) {
            byte equipCount = 0;
            if (this.equipCount > 0) {
                array = new short[this.equipCount];
                for (int j = 0; j < this.equipSize; ++j) {
                    if (this.equipment[j] != null) {
                        array[equipCount] = this.equipment[j].id;
                        ++equipCount;
                    }
                }
            }
        }
        else if (category == 2) {
            byte potionCount = 0;
            if (this.potionCount > 0) {
                array = new short[this.potionCount];
                for (int k = 0; k < this.potionSize; ++k) {
                    if (this.potions[k] != null) {
                        array[potionCount] = this.potions[k].id;
                        ++potionCount;
                    }
                }
            }
        }
        else if (category == 4) {
            byte scrollCount = 0;
            if (this.scrollCount > 0) {
                array = new short[this.scrollCount];
                for (int l = 0; l < this.scrollSize; ++l) {
                    if (this.scrolls[l] != null) {
                        array[scrollCount] = this.scrolls[l].id;
                        ++scrollCount;
                    }
                }
            }
        }
        else if (category == 3) {
            byte gemCount = 0;
            if (this.gemCount > 0) {
                array = new short[this.gemCount];
                for (int m = 0; m < this.gemSize; ++m) {
                    if (this.gems[m] != null) {
                        array[gemCount] = this.gems[m].id;
                        ++gemCount;
                    }
                }
            }
        }
        return array;
    }

    /**
     * The slot must be occupied; this reads count with no null check.
     */
    public final int getEquipStack(final int slot) {
        return this.equipment[slot].count;
    }

    /**
     * Adds the counts of every matching slot, not just the first, so stacks of 5 and 3 give 8;
     * returns 0 when nothing matches.
     */
    public final int sumEquipStack(final int itemId) {
        int count = 0;
        int i = 0;
        while (i < this.equipSize) {
            if (this.equipment[i] != null && this.equipment[i].itemId == itemId) {
                count += this.equipment[i].count;
            }
            ++i;
        }
        return count;
    }

    public final void clearPotions() {
        this.potionCount = 0;
        for (int i = 0; i < this.potionSize; ++i) {
            this.potions[i] = null;
        }
    }

    /**
     * Subtracts amount from the stack in the slot, which must be occupied. Only an exact result of
     * 0 frees the slot and lowers scrollCount; a larger amount leaves a negative count in place.
     */
    public final void consumeScroll(final byte slot, final byte amount) {
        final ScrollItem[] scrolls = this.scrolls;
        scrolls[slot].count -= amount;
        if (this.scrolls[slot].count == 0) {
            this.scrolls[slot] = null;
            --this.scrollCount;
        }
    }

    /**
     * The slot must be occupied; this reads count with no null check.
     */
    public final int getPotionStack(final int slot) {
        return this.potions[slot].count;
    }

    public final void clearGems() {
        this.gemCount = 0;
        for (int i = 0; i < this.gemSize; ++i) {
            this.gems[i] = null;
        }
    }

    /**
     * Copies the fields shared by every item kind. tier, state, flag, flagged and extraFlag are
     * not copied, so clones made through this keep the defaults for those fields.
     */
    private void copyFields(final GameItem target, final GameItem source) {
        target.itemId = source.itemId;
        target.id = source.id;
        target.type = source.type;
        target.level = source.level;
        target.durability = source.durability;
        target.quality = source.quality;
        target.owner = source.owner;
        target.count = source.count;
        target.tag = source.tag;
        target.extraId = source.extraId;
    }

    /**
     * Picks the subclass to build from the type code, which uses the same codes as the categories.
     * Type 0 goes through copyItem and gets the fuller field copy. Any other code gives null.
     */
    public final GameItem cloneItem(final GameItem item) {
        if (item == null) {
            return null;
        }
        if (item.type == 1) {
            final EquipItem copy = new EquipItem();
            this.copyFields(copy, item);
            return copy;
        }
        if (item.type == 2) {
            final PotionItem copy = new PotionItem();
            this.copyFields(copy, item);
            return copy;
        }
        if (item.type == 4) {
            final ScrollItem copy = new ScrollItem();
            this.copyFields(copy, item);
            return copy;
        }
        if (item.type == 0) {
            return this.copyItem((BagItem)item);
        }
        if (item.type == 3) {
            final GemItem copy = new GemItem();
            this.copyFields(copy, item);
            return copy;
        }
        return null;
    }

    public final void clearScrolls() {
        this.scrollCount = 0;
        for (int i = 0; i < this.scrollSize; ++i) {
            this.scrolls[i] = null;
        }
    }

    /**
     * Total of all matching scroll stacks, accumulated in a short; for example stacks of 4 and 6
     * give 10, and no match gives 0.
     */
    public final short sumScrollStack(final int itemId) {
        short total = 0;
        int i = 0;
        while (i < this.scrollSize) {
            if (this.scrolls[i] != null && this.scrolls[i].itemId == itemId) {
                total += this.scrolls[i].count;
            }
            ++i;
        }
        return total;
    }

    /**
     * Works like applyEquipEffect on the scroll array: the first match decides the result, and no
     * match gives false.
     */
    public final boolean applyScroll(final int itemId, final short amount) {
        boolean applyValue = false;
        int i = 0;
        while (i < this.scrollSize) {
            if (this.scrolls[i] != null && this.scrolls[i].itemId == itemId) {
                applyValue = this.scrolls[i].applyValue(amount);
                break;
            }
            ++i;
        }
        return applyValue;
    }

    /**
     * Unlike getEquipStack and getPotionStack, an empty slot reads as 0 instead of throwing.
     */
    public final int getScrollStack(final int slot) {
        short count;
        if (this.scrolls[slot] != null) {
            count = this.scrolls[slot].count;
        }
        else {
            count = 0;
        }
        return count;
    }

    // -100 marks an empty buff slot
    public final void initBuffs() {
        // Slot 0 is reset as well, although addBuff and removeBuff start at index 1 and never
        // touch it.
        for (byte i = 0; i < this.buffSlotCount; ++i) {
            this.buffSlots[i] = -100;
        }
    }

    /**
     * Writes buffId into the first empty slot from index 1 upward. When slots 1 to 17 are all
     * taken, the buff is dropped without notice, and adding an id twice fills two slots.
     */
    public final void addBuff(final short buffId) {
        for (byte i = 1; i < this.buffSlotCount; ++i) {
            if (this.buffSlots[i] == -100) {
                this.buffSlots[i] = buffId;
                break;
            }
        }
    }

    /**
     * Empties only the first slot from index 1 that holds buffId; another copy of the same id
     * stays.
     */
    public final void removeBuff(final short buffId) {
        for (byte i = 1; i < this.buffSlotCount; ++i) {
            if (this.buffSlots[i] == buffId) {
                this.buffSlots[i] = -100;
                break;
            }
        }
    }

    /**
     * Every one of the first monsterCount entries must be non-null, which setMonsterCount provides
     * and clearMonsters undoes.
     */
    public final void resetMonsterFlags() {
        for (byte i = 0; i < this.monsterCount; ++i) {
            this.monsters[i].dirty = false;
        }
    }

    /**
     * Nulls every entry but keeps the array and monsterCount, then empties the shared
     * Monster.registry. resetMonsterFlags would throw until setMonsterCount refills the array.
     */
    public final void clearMonsters() {
        if (this.monsters != null) {
            for (byte i = 0; i < this.monsters.length; ++i) {
                this.monsters[i] = null;
            }
        }
        Monster.registry.clear();
    }

    /**
     * Replaces the array with monsterCount fresh Monster objects; the previous ones are dropped,
     * not reused.
     */
    public final void setMonsterCount(final byte monsterCount) {
        this.monsterCount = monsterCount;
        this.monsters = new Monster[this.monsterCount];
        for (byte i = 0; i < this.monsterCount; ++i) {
            this.monsters[i] = new Monster();
        }
    }

    /**
     * Checks bounds against each array's real length, so a negative slot, an out-of-range slot or
     * an unknown code yields null instead of an exception. Example: slot 25 with 20 potion slots
     * gives null.
     */
    public final GameItem getItemAt(final byte category, final byte slot) {
        GameItem item = null;
        if (slot >= 0) {
            if (category == 0) {
                if (slot < this.items.length) {
                    item = this.items[slot];
                }
            }
            else if (category == 1) {
                if (slot < this.equipment.length) {
                    item = this.equipment[slot];
                }
            }
            else if (category == 2) {
                if (slot < this.potions.length) {
                    item = this.potions[slot];
                }
            }
            else if (category == 4) {
                if (slot < this.scrolls.length) {
                    item = this.scrolls[slot];
                }
            }
            else if (category == 3) {
                if (slot < this.gems.length) {
                    item = this.gems[slot];
                }
            }
            else {
                item = null;
            }
        }
        return item;
    }

    /**
     * Returns the live array, not a copy. Writes through it skip the count bookkeeping that
     * putItem and removeItemAt do.
     */
    public final GameItem[] getItemArray(final byte category) {
        GameItem[] array = null;
        if (category == 0) {
            array = this.items;
        }
        else if (category == 1) {
            array = this.equipment;
        }
        else if (category == 2) {
            array = this.potions;
        }
        else if (category == 4) {
            array = this.scrolls;
        }
        else if (category == 3) {
            array = this.gems;
        }
        return array;
    }

    /**
     * Decrements a count only when the slot held an item, so removing the same slot twice keeps
     * the count correct. A slot past the array's end still throws.
     */
    public final void removeItemAt(final byte category, final byte slot) {
        if (category == 1) {
            if (this.equipment[slot] != null) {
                this.equipment[slot] = null;
                --this.equipCount;
            }
        }
        else if (category == 2) {
            if (this.potions[slot] != null) {
                this.potions[slot] = null;
                --this.potionCount;
            }
        }
        else if (category == 4) {
            if (this.scrolls[slot] != null) {
                this.scrolls[slot] = null;
                --this.scrollCount;
            }
        }
        else if (category == 0) {
            if (this.items[slot] != null) {
                this.items[slot] = null;
                --this.itemCount;
            }
        }
        else if (category == 3) {
            if (this.gems[slot] != null) {
                this.gems[slot] = null;
                --this.gemCount;
            }
        }
    }

    /**
     * Goes through getItemAt, so empty or out-of-range slots are ignored without error.
     */
    public final void setItemFlag(final byte category, final byte slot, final boolean flagged) {
        final GameItem itemAt;
        if ((itemAt = this.getItemAt(category, slot)) != null) {
            itemAt.flagged = flagged;
        }
    }

    /**
     * item must be non-null and its type must match its class for the cast. The slot should be
     * empty, because the count goes up by one even when the slot already held an item.
     */
    public final void putItem(final GameItem item, final byte slot) {
        final byte type;
        if ((type = item.type) == 0) {
            this.items[slot] = (BagItem)item;
            ++this.itemCount;
        }
        else if (type == 1) {
            this.equipment[slot] = (EquipItem)item;
            ++this.equipCount;
        }
        else if (type == 2) {
            this.potions[slot] = (PotionItem)item;
            ++this.potionCount;
        }
        else if (type == 4) {
            this.scrolls[slot] = (ScrollItem)item;
            ++this.scrollCount;
        }
        else if (type == 3) {
            this.gems[slot] = (GemItem)item;
            ++this.gemCount;
        }
    }
}
