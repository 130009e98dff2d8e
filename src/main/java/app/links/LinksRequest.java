/*
 * Builds the outgoing links request, tagged "B", whose filters name the partitions to fetch plus
 * an account code that depends on the subscription's access level.
 */
package app.links;

import app.tagging.FieldTags;

import control.ConnectionController;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import messages.BaseRequest;

public class LinksRequest extends BaseRequest {

	public static final List EXCLUDED_PARTITIONS = Arrays.asList(new String[]{"investors_marketplace", "account_partition"});

	public LinksRequest() {
		super("B");
	}

	public static LinksRequest forPartitions(List allPartitions) {
		LinksRequest linksRequest = new LinksRequest();
		linksRequest.initialize();
		for (Iterator it = allPartitions.iterator(); it.hasNext();) {
			String partitionId = (String)it.next();
			linksRequest.addFilter(FieldTags.PARTITION.createFilter(partitionId));
		}
		// Here the account code filter comes after all the partition filters, whereas
		// forPartitionSuffixed adds it before its single partition filter.
		linksRequest.addFilter(FieldTags.ACCOUNT_CODE.createFilter(getAccountCode()));
		return linksRequest;
	}
	public static LinksRequest forPartition(String partitionId) {
		return forPartitionSuffixed(partitionId, false);
	}
	public static LinksRequest forPartitionSuffixed(String partitionId, boolean postfixed) {
		LinksRequest linksRequest = new LinksRequest();
		linksRequest.initialize();
		linksRequest.addFilter(FieldTags.ACCOUNT_CODE.createFilter(getAccountCode()));
		linksRequest.addFilter(FieldTags.PARTITION.createFilter(
				postfixed ? partitionId + "/u" : partitionId));
		return linksRequest;
	}



	public static String getAccountCode() {
		long value = ConnectionController.getInstance()
				.getSubscriptionManager()
				.hasFullAccess() ? 31L : 15L;
		return Long.toString(value);
	}


}
