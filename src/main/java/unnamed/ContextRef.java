package unnamed;

/**
 *  引用对象
 */
public class ContextRef {
	
	/**
	 * The single CardData this object holds; the field is package-private.
	 */
	CardData context;
	
	public ContextRef(CardData context){
		this.context = context;
	}
}
