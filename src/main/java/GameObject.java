/**
 * Abstract base with a flag byte and a parent link; each subclass supplies update().
 */
public abstract class GameObject  {

	public byte flags = 0;
	public GameObject parent = null;
	
	public abstract void update();
	
}
