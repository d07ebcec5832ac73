/*
 * Base for objects that receive server messages addressed by a key and a slot. register and
 * unregister add or remove the object in the connection's pendingCallbacks under one combined
 * Integer, and find looks it up the same way. newPacket writes the slot first in each packet it
 * creates.
 */
package unnamed;

public abstract class KeyedEntity extends EventSource
{
    public final short slot;
    public final int key;
    public final ServerConnection registry;
    
    public KeyedEntity(final ServerConnection registry, final int key, final short slot, final boolean registerNow) {
        this.registry = registry;
        this.key = key;
        this.slot = slot;
        if (registerNow) {
            this.register();
        }
    }
    
    public final void register() {
        this.registry.pendingCallbacks.put(makeKey(this.key, this.slot), this);
    }
    
    public final Packet newPacket(final short type) {
        final Packet packet = new Packet(type);
        packet.writeShort(this.slot);
        return packet;
    }
    
    public abstract void handle(final short code, final LittleEndianReader reader);
    
    public static final KeyedEntity find(final ServerConnection serverConnection, final int key, final short slot) {
        return (KeyedEntity)serverConnection.pendingCallbacks.get(makeKey(key, slot));
    }
    
    // key in the upper 16 bits, slot in the lower 16 bits
    private static Integer makeKey(final int key, final int slot) {
        // E.g. key 3 and slot 5 give 0x00030005. A negative slot is masked to its low 16 bits, and
        // key bits above the low 16 are shifted out.
        return new Integer(key << 16 | (slot & 0xFFFF));
    }
    
    public void unregister() {
        this.registry.pendingCallbacks.remove(makeKey(this.key, this.slot));
    }
    
    @Override
    public final int hashCode() {
        // Equality and hash use the same slot and key as the map key.
        return this.slot + this.key * -1640524983;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == null || !(o instanceof KeyedEntity)) {
            return false;
        }
        final KeyedEntity keyedEntity = (KeyedEntity)o;
        return (this.slot == keyedEntity.slot && this.key == keyedEntity.key) || false;
    }
}
