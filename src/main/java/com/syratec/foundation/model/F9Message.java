/*
 * Message carrying tenant, domain, agent and interaction ids, with getters named getUserId and
 * getInteractionId.
 */
package com.syratec.foundation.model;

public class F9Message {

	/**
	 * The -1 and empty-string defaults last only until a constructor runs, and the three-argument
	 * constructor leaves domainId at -1 while tenantId may be set to null.
	 */
	protected Long tenantId = -1L;

	protected Long domainId = -1L;

	protected String agentId = "";

	protected String interactionId = "";

	public F9Message(Long tenantId, String agentId, String interactionId) {
		this.tenantId = tenantId;
		this.agentId = agentId;
		this.interactionId = interactionId;
	}

	public F9Message(Long tenantId, Long domainId, String agentId, String interactionId) {
		this(tenantId, agentId, interactionId);
		this.domainId = domainId;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * Returns agentId; there is no separate user id field.
	 */
	public String getUserId() {
		return agentId;
	}

	public String getInteractionId() {
		return interactionId;
	}

	@Override
	public String toString() {
		return "F9Message [tenantId=" + tenantId + ", domainId=" + domainId
				+ ", agentId=" + agentId + ", interactionId=" + interactionId
				+ "]";
	}

}
