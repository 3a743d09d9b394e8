// Stand-in for the Smaato SOMA SDK, which no registry here serves: the publisher and ad-space ids of an ad.
package com.smaato.soma;

public class AdSettings {
	private long mPublisherId;
	private long mAdspaceId;

	public void setPublisherId(long publisherId) {
		mPublisherId = publisherId;
	}

	public void setAdspaceId(long adspaceId) {
		mAdspaceId = adspaceId;
	}
}
