/*
 * Mutable holder of one organisation's customer database settings: database name, data source
 * name, character encoding and a last-update time. toString lists all four for logging.
 */
package com.syratec.foundation.db.providers;

public class OrgDBConfig {
	String custDBName;
	String custDSName;
	String charEncoding;
	/**
	 * Set by callers; no unit or clock is fixed here.
	 */
	long lastUpdatedTime;

	public String getCustDBName() {
		return custDBName;
	}

	public void setCustDBName(String custDBName) {
		this.custDBName = custDBName;
	}

	public String getCustDSName() {
		return custDSName;
	}

	public void setCustDSName(String custDSName) {
		this.custDSName = custDSName;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public String getCharEncoding() {
		return charEncoding;
	}

	public void setCharEncoding(String charEncoding) {
		this.charEncoding = charEncoding;
	}

	@Override
	public String toString() {
		return "OrgDBConfig [custDBName=" + custDBName + ", custDSName=" + custDSName + ", charEncoding=" + charEncoding
				+ ", lastUpdatedTime=" + lastUpdatedTime + "]";
	}

}
