/*
 * A single no-argument callback signalling that a transaction has completed.
 */
package com.telderen.appfetch.interfaces;

public interface TransactionListener
{
	public void onTransactionComplete();
}
