/*
 * Mutable holder for a rule-engine result: domain, item id, overall status, count of rules fired
 * and item status.
 */
package com.syratec.foundation.model.re;

public class RuleEngineResponse {

	private Long domainId;

	private String itemId;

	private int status;

	private int numberOfRulesFired;

	private int itemStatus;

	/**
	 * Leaves every int at 0 and every reference null until setters fill them.
	 */
	public RuleEngineResponse() {

	}

	/**
	 * With this constructor, status and numberOfRulesFired stay 0.
	 */
	public RuleEngineResponse(Long domainId, String itemId, int itemStatus) {
		this.domainId = domainId;
		this.itemId = itemId;
		this.itemStatus = itemStatus;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getNumberOfRulesFired() {
		return numberOfRulesFired;
	}

	public void setNumberOfRulesFired(int numberOfRulesFired) {
		this.numberOfRulesFired = numberOfRulesFired;
	}

	public int getItemStatus() {
		return itemStatus;
	}

	public void setItemStatus(int itemStatus) {
		this.itemStatus = itemStatus;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The printed label reads ExecuteResponse, not the class name, so searching logs for this
		// object must use that text.
		builder.append("ExecuteResponse [domainId=");
		builder.append(domainId);
		builder.append(", itemId=");
		builder.append(itemId);
		builder.append(", status=");
		builder.append(status);
		builder.append(", numberOfRulesFired=");
		builder.append(numberOfRulesFired);
		builder.append(", itemStatus=");
		builder.append(itemStatus);
		builder.append("]");
		return builder.toString();
	}

}
