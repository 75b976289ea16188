/*
 * Pairs a DbConnection with an active flag that starts out false.
 */
package com.milerel.kclientlibv60;

class QueryHolder {

	DbConnection query;

	boolean active;  

	QueryHolder(DbConnection query)
	{
		this.query = query;
		this.active = false;
	}
	
}
