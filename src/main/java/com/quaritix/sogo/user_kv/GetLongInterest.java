package com.quaritix.sogo.user_kv;

import com.quaritix.sogo.user_readhistory.RedisClient;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;

/**
 * A user's long-term interest profile: a LongTermUserProfile kept in Redis as Thrift compact bytes
 * at key long_interest_<mid>.
 */
public class GetLongInterest {
	/** Callers make an instance per user, so every instance, long or recent, shares this pool. */
	static final RedisClient client = new RedisClient("redis.service.example", 10042, "REDIS_PASSWORD");

	/**
@param:  String mid 用户id
 @return: LongTermUserProfile, null when the user has no profile
	 */
	public LongTermUserProfile getInterest(String mid) throws TException {
		byte[] bytes = client.get(("long_interest_" + mid).getBytes());
		if (bytes == null) {
			return null;
		}
		LongTermUserProfile profile = new LongTermUserProfile();
		profile.read(new TCompactProtocol(new TMemoryInputTransport(bytes)));
		return profile;
	}
}
