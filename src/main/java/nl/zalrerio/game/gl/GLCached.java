package nl.zalrerio.game.gl;

/**
 * An object whose (large) memory allocations can be temporarily decommissioned
 * to reclaim memory instead of deleting the object completely.
 */
public interface GLCached {

	// === Functions ===========================================================

	/**
	 * Free the underlying allocated resources associated with this object.
	 * The object is still usable afterwards; if needed it will allocate the resources
	 * again later.
	 */
	public void dispose();

	/**
	 * Renews the reservation of allocated resources of this object.
	 */
	public void use();

	// === Getters =============================================================

	public long getLastUsedTime();

	/**
	 * Size of the allocations that dispose() would release.
	 */
	public int getMemoryUsage();

}
