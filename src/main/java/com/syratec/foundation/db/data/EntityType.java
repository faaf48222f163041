/*
 * The kinds of database that a DataSourceConfig can be typed with.
 */
package com.syratec.foundation.db.data;

public enum EntityType {

	CUSTOMER_DB,
	VCC_MAIN_DB,
	VCC_MAIN_CUST_REPLICA,
	VCC_MAIN_RO,
	SCC_DB,
	SCC_CUSTOMER_DB
}
