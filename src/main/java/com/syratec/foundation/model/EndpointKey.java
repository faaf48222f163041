/*
 * A mutable key naming a domain service endpoint by domain id, service key and service name.
 * Equality and the hash use all three fields, and any of them may be null.
 */
package com.syratec.foundation.model;

import java.util.Objects;

/**
 * Identifies the endpoint of a domain service; the key of the endpoint cache.
 */
public class EndpointKey {

	private Long domainId;

	private String serviceKey;

	/**
	 * There is no getter or setter, so this field is set only by the three-argument constructor.
	 * The no-argument constructor leaves it null, and such a key never equals one built with a
	 * name.
	 */
	private String serviceName;

	public EndpointKey() {
	}

	public EndpointKey(Long domainId, String serviceKey, String serviceName) {
		this.domainId = domainId;
		this.serviceKey = serviceKey;
		this.serviceName = serviceName;
	}

	public Long getDomainId() {
		return domainId;
	}

	/**
	 * Changing a field after the key has gone into a hash map changes its hash code, so that entry
	 * can no longer be found.
	 */
	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public String getServiceKey() {
		return serviceKey;
	}

	public void setServiceKey(String serviceKey) {
		this.serviceKey = serviceKey;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof EndpointKey)) {
			return false;
		}
		EndpointKey other = (EndpointKey) o;
		return Objects.equals(domainId, other.domainId) && Objects.equals(serviceKey, other.serviceKey)
				&& Objects.equals(serviceName, other.serviceName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(domainId, serviceKey, serviceName);
	}

	@Override
	public String toString() {
		return "EndpointKey{domainId=" + domainId + ", serviceKey=" + serviceKey + ", serviceName=" + serviceName + "}";
	}
}
