package com.quaritix.sogo.user_kv;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct LongTermUserProfile { 1: UserProfile pos_info }: a user's long-term interests.
 * Only the reading side is here; GetLongInterest reads it from Thrift compact bytes.
 */
public class LongTermUserProfile {
  public UserProfile pos_info;

  public UserProfile getPos_info() {
    return this.pos_info;
  }

  public void read(TProtocol iprot) throws TException {
    this.pos_info = readPos_info(iprot);
  }

  /**
   * Reads a struct whose field 1 is a UserProfile and returns that field, or null when it is
   * absent. Fields with another id or type are skipped, as a generated reader does.
   */
  static UserProfile readPos_info(TProtocol iprot) throws TException {
    UserProfile pos_info = null;
    iprot.readStructBegin();
    while (true) {
      TField schemeField = iprot.readFieldBegin();
      if (schemeField.type == TType.STOP) {
        break;
      }
      if (schemeField.id == 1 && schemeField.type == TType.STRUCT) {
        pos_info = new UserProfile();
        pos_info.read(iprot);
      } else {
        TProtocolUtil.skip(iprot, schemeField.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
    return pos_info;
  }
}
