/*
 * Exposes an account, a ConidExchange contract spec and a code.
 */
package control;

import app.contracts.ConidExchange;

public interface OrderInfoProvider {
	public String getAccount();

	public ConidExchange getContractSpec();

	public String getCode();
}
