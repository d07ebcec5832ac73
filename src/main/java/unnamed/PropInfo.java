package unnamed;

/** Property type of an SGF code and the code's index within that type. */
public final class PropInfo
{
	public final int     type;
	/**
	 * Position among the type's codes, skipping those containing '?'.
	 */
	public final int     index;

	public PropInfo(int type, int index)
	{
		this.type = type;
		this.index = index;
	}
}
