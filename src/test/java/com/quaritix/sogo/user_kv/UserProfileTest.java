/*
 * Round-trips a UserProfile, with an update time and one entry in each of three maps, through Java
 * object serialization and checks that the copy equals the original.
 */
package com.quaritix.sogo.user_kv;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class UserProfileTest {

  @Test
  public void javaSerializationRoundTripsThroughThriftCompactBytes() throws Exception {
    UserProfile profile = new UserProfile();
    profile.setUpdate_time(1566905403L);
    profile.putToKw_map("北京", 0.5);
    profile.putToTopic_map("体育", 0.3);
    profile.putToLda_map("lda_12", 0.25);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(profile);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      UserProfile read = (UserProfile) in.readObject();
      assertEquals(profile, read);
      // The update time must still be marked as set after the profile is read back.
      assertEquals(true, read.isSetUpdate_time());
    }
  }
}
