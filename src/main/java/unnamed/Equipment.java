package unnamed;

/**
 *  引用对象
 */
public class Equipment {
	
	/**
	 * The single CardData this object holds; the field is package-private.
	 */
	CardData info;
	
	public Equipment(CardData info){
		this.info = info;
	}
	
	/**
	 * Two holders of the same CardData are equal, so removeElement(new Equipment(card)) finds the
	 * entry for that item.
	 */
	public boolean equals(Object o){
		return o instanceof Equipment && ((Equipment) o).info == info;
	}
	
	public int hashCode(){
		return info == null ? 0 : info.hashCode();
	}
}
