/*
 * Builds EntityIdFactory instances as Spring beans named "entityIdFactory", passing type and table
 * as constructor arguments so that their dataSourceProvider still gets injected.
 */
package com.syratec.foundation.db.id;

import com.syratec.foundation.db.data.EntityType;

import org.springframework.context.support.ApplicationObjectSupport;

public class EntityIdFactoryFactory extends ApplicationObjectSupport {
	
	public EntityIdFactory create(EntityType entityType, String tableName) {
		return (EntityIdFactory)getApplicationContext().getBean("entityIdFactory", entityType, tableName);		
	}

}
