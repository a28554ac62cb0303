package com.quaritix.sogo.user_kv;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;

/**
 * A user's recent interest profile: a RecentTermUserProfile kept in Redis as Thrift compact bytes
 * at key recent_interest_<mid>, on GetLongInterest's server and pool.
 */
public class GetRecentInterest {
	/**
@param:  String mid 用户id
 @return: RecentTermUserProfile, null when the user has no profile
	 */
	public RecentTermUserProfile getInterest(String mid) throws TException {
		byte[] bytes = GetLongInterest.client.get(("recent_interest_" + mid).getBytes());
		if (bytes == null) {
			return null;
		}
		RecentTermUserProfile profile = new RecentTermUserProfile();
		profile.read(new TCompactProtocol(new TMemoryInputTransport(bytes)));
		return profile;
	}
}
