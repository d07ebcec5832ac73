package unnamed;

/**
 * An event key passed to listeners: an owner, an index and optional extra data.
 */
public final class CacheKey {
	public final Object owner;
	public final int index;
	public final Object extra;
	
	/**
	 * Create a new key.
	 * @param owner The entity this key refers to.
	 * @param index The index.  This integer depends on context.
	 */
	public CacheKey(Object owner, int index) {
		this(owner, index, null);
	}

	public CacheKey(Object owner, int index, Object extra) {
		this.owner = owner;
		this.index = index;
		this.extra = extra;
	}
	
	/**
	 * owner must be non-null; both hashCode and equals dereference it. With index 1, owner hash 0
	 * and no extra, the result is -1640524983.
	 */
	public final int hashCode() {
		int hashOwner = owner.hashCode();
		int result = index * -1640524983 + hashOwner;
		if (extra != null) {
		    int hashExtra = extra.hashCode();
		    result = result * -1640524983 + hashExtra;
		}
		return result;
	}
	
	public final boolean equals(Object o) {
		// Exact class match; since the class is final, this equals an instanceof test.
		if (o == null || !o.getClass().equals(getClass())) return false;
		CacheKey ck = (CacheKey) o;
		// A null extra matches only a null extra.
		if (index != ck.index ||
		        !owner.equals(ck.owner) || 
		        (extra == null ? 
		                ck.extra != null : 
		                !extra.equals(ck.extra)))
		{
	        return false;
		}
		return true;
	}
}
