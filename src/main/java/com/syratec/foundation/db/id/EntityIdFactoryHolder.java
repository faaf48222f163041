/*
 * Mutable slot for one EntityIdFactory; it stays null until setFactory is called.
 */
package com.syratec.foundation.db.id;

class EntityIdFactoryHolder {

	private EntityIdFactory factory=null;
	
	public void setFactory(EntityIdFactory iFactory) {
		this.factory = iFactory;
	}
	
	public EntityIdFactory getFactory() {
		return this.factory;
	}
}
