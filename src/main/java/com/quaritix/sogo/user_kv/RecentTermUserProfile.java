package com.quaritix.sogo.user_kv;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Thrift struct RecentTermUserProfile { 1: UserProfile pos_info }: a user's recent interests.
 * Only the reading side is here; GetRecentInterest reads it from Thrift compact bytes.
 */
public class RecentTermUserProfile {
  public UserProfile pos_info;

  public UserProfile getPos_info() {
    return this.pos_info;
  }

  public void read(TProtocol iprot) throws TException {
    this.pos_info = LongTermUserProfile.readPos_info(iprot);
  }
}
