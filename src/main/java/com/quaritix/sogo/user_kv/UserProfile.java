/*
 * Holds one user profile: an update timestamp plus seven maps from string keys to double weights,
 * and encodes it to or decodes it from Thrift protocols. The timestamp is a primitive, so whether
 * it is set lives in a one-bit BitSet, while each map counts as set exactly when it is non-null.
 * read and write pick a scheme from the static schemes table by the protocol's scheme class. The
 * standard scheme writes tagged fields and skips ones it does not know; the tuple scheme writes an
 * 8-bit presence mask followed by only the present values, in field order. Java serialization goes
 * through the same write and read over a compact protocol.
 */
package com.quaritix.sogo.user_kv;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.MapMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * TBase lets Thrift protocols and helpers drive this struct. Serializable is routed through the
 * private writeObject and readObject below, which never call the default field serialization, so
 * the Thrift encoding is what goes into the object stream.
 */
public class UserProfile implements TBase<UserProfile, UserProfile._Fields>, Serializable, Cloneable {
  /**
   * Passed to writeStructBegin in the standard scheme; only the field ids below, not this name,
   * decide how a reader matches data.
   */
  private static final TStruct STRUCT_DESC = new TStruct("UserProfile");

  /**
   * Each descriptor pairs a wire name, a wire type and a field id. Ids 1 to 8 must stay the same
   * as in _Fields and in the case labels of the standard read, because readers match fields by id
   * and skip anything whose type differs.
   */
  private static final TField UPDATE_TIME_FIELD_DESC = new TField("update_time", TType.I64, (short)1);
  private static final TField KW_MAP_FIELD_DESC = new TField("kw_map", TType.MAP, (short)2);
  private static final TField TAG_MAP_FIELD_DESC = new TField("tag_map", TType.MAP, (short)3);
  private static final TField TOPIC_MAP_FIELD_DESC = new TField("topic_map", TType.MAP, (short)4);
  private static final TField ACCOUNT_MAP_FIELD_DESC = new TField("account_map", TType.MAP, (short)5);
  private static final TField TITLE_MAP_FIELD_DESC = new TField("title_map", TType.MAP, (short)6);
  private static final TField OTHER_MAP_FIELD_DESC = new TField("other_map", TType.MAP, (short)7);
  private static final TField LDA_MAP_FIELD_DESC = new TField("lda_map", TType.MAP, (short)8);

  /**
   * Keyed by the class a protocol returns from getScheme(): TTupleProtocol reports TupleScheme and
   * other protocols report StandardScheme, so a single struct supports both encodings.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new UserProfileStandardSchemeFactory());
    schemes.put(TupleScheme.class, new UserProfileTupleSchemeFactory());
  }

  /**
   * Public fields can be assigned directly. A plain assignment to update_time does not mark it
   * set, so code that writes the field directly must also call setUpdate_timeIsSet(true), or the
   * tuple scheme will leave it out.
   */
  public long update_time;
  /**
   * Each map is unset while null. An empty map still counts as set and is written with zero
   * entries, so null and empty are different states on the wire and in equals.
   */
  public Map<String,Double> kw_map;
  public Map<String,Double> tag_map;
  public Map<String,Double> topic_map;
  public Map<String,Double> account_map;
  public Map<String,Double> title_map;
  public Map<String,Double> other_map;
  public Map<String,Double> lda_map;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public static enum _Fields implements TFieldIdEnum {
    /**
     * These short ids must match the TField descriptors above; the string is the name findByName
     * looks up.
     */
    UPDATE_TIME((short)1, "update_time"),
    KW_MAP((short)2, "kw_map"),
    TAG_MAP((short)3, "tag_map"),
    TOPIC_MAP((short)4, "topic_map"),
    ACCOUNT_MAP((short)5, "account_map"),
    TITLE_MAP((short)6, "title_map"),
    OTHER_MAP((short)7, "other_map"),
    LDA_MAP((short)8, "lda_map");

    /**
     * Filled once, when the enum is initialized, from every constant, so a constant added to the
     * enum is found by name with no other change.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Any id outside 1 to 8, including 0 and negative ids, gives null; fieldForId passes that
      // null on to its caller unchanged.
      switch(fieldId) {
        case 1: // UPDATE_TIME
          return UPDATE_TIME;
        case 2: // KW_MAP
          return KW_MAP;
        case 3: // TAG_MAP
          return TAG_MAP;
        case 4: // TOPIC_MAP
          return TOPIC_MAP;
        case 5: // ACCOUNT_MAP
          return ACCOUNT_MAP;
        case 6: // TITLE_MAP
          return TITLE_MAP;
        case 7: // OTHER_MAP
          return OTHER_MAP;
        case 8: // LDA_MAP
          return LDA_MAP;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // Same lookup as findByThriftId, but turns a missing id into an exception that names the id,
      // for callers that treat an unknown id as an error.
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Exact, case-sensitive match on the wire name, for example "kw_map"; the constant name
      // "KW_MAP" is not found and gives null.
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __UPDATE_TIME_ISSET_ID = 0;
  /**
   * Only bit __UPDATE_TIME_ISSET_ID (0) is used; the maps need no bits because null marks them
   * unset. The copy constructor copies this vector and readObject recreates it.
   */
  private BitSet __isset_bit_vector = new BitSet(1);
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps the entries in _Fields order. All eight fields use DEFAULT requirement, which
    // is why validate has nothing to check; each map is described as string keys to double values.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.UPDATE_TIME, new FieldMetaData("update_time", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.KW_MAP, new FieldMetaData("kw_map", TFieldRequirementType.DEFAULT, 
        new MapMetaData(TType.MAP, 
            new FieldValueMetaData(TType.STRING), 
            new FieldValueMetaData(TType.DOUBLE))));
    tmpMap.put(_Fields.TAG_MAP, new FieldMetaData("tag_map", TFieldRequirementType.DEFAULT, 
        new MapMetaData(TType.MAP, 
            new FieldValueMetaData(TType.STRING), 
            new FieldValueMetaData(TType.DOUBLE))));
    tmpMap.put(_Fields.TOPIC_MAP, new FieldMetaData("topic_map", TFieldRequirementType.DEFAULT, 
        new MapMetaData(TType.MAP, 
            new FieldValueMetaData(TType.STRING), 
            new FieldValueMetaData(TType.DOUBLE))));
    tmpMap.put(_Fields.ACCOUNT_MAP, new FieldMetaData("account_map", TFieldRequirementType.DEFAULT, 
        new MapMetaData(TType.MAP, 
            new FieldValueMetaData(TType.STRING), 
            new FieldValueMetaData(TType.DOUBLE))));
    tmpMap.put(_Fields.TITLE_MAP, new FieldMetaData("title_map", TFieldRequirementType.DEFAULT, 
        new MapMetaData(TType.MAP, 
            new FieldValueMetaData(TType.STRING), 
            new FieldValueMetaData(TType.DOUBLE))));
    tmpMap.put(_Fields.OTHER_MAP, new FieldMetaData("other_map", TFieldRequirementType.DEFAULT, 
        new MapMetaData(TType.MAP, 
            new FieldValueMetaData(TType.STRING), 
            new FieldValueMetaData(TType.DOUBLE))));
    tmpMap.put(_Fields.LDA_MAP, new FieldMetaData("lda_map", TFieldRequirementType.DEFAULT, 
        new MapMetaData(TType.MAP, 
            new FieldValueMetaData(TType.STRING), 
            new FieldValueMetaData(TType.DOUBLE))));
    // Wrapped as unmodifiable so the shared static table cannot be changed after class
    // initialization.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the table with Thrift's FieldMetaData by class, so generic code can look up this
    // struct's field types without an instance.
    FieldMetaData.addStructMetaDataMap(UserProfile.class, metaDataMap);
  }

  /**
   * Leaves update_time at 0 and unset, and every map null and unset.
   */
  public UserProfile() {
  }

  public UserProfile(
    long update_time,
    Map<String,Double> kw_map,
    Map<String,Double> tag_map,
    Map<String,Double> topic_map,
    Map<String,Double> account_map,
    Map<String,Double> title_map,
    Map<String,Double> other_map,
    Map<String,Double> lda_map)
  {
    // The maps are stored by reference, not copied, so later changes the caller makes to them show
    // through here. A null argument leaves that map unset, but update_time is always marked set,
    // even when it is 0.
    this();
    this.update_time = update_time;
    setUpdate_timeIsSet(true);
    this.kw_map = kw_map;
    this.tag_map = tag_map;
    this.topic_map = topic_map;
    this.account_map = account_map;
    this.title_map = title_map;
    this.other_map = other_map;
    this.lda_map = lda_map;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public UserProfile(UserProfile other) {
    // Clearing and then OR-ing copies the source's isset bits exactly, so update_time is set here
    // only if it was set on other.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.update_time = other.update_time;
    // Only non-null maps are copied; a null source map leaves this one null. Keys and values are
    // immutable String and Double objects, so sharing them is enough. Only the map itself is new,
    // and it is always a HashMap whatever type the source map was, so iteration order may differ
    // from the source.
    if (other.isSetKw_map()) {
      Map<String,Double> __this__kw_map = new HashMap<String,Double>();
      for (Map.Entry<String, Double> other_element : other.kw_map.entrySet()) {

        String other_element_key = other_element.getKey();
        Double other_element_value = other_element.getValue();

        String __this__kw_map_copy_key = other_element_key;

        Double __this__kw_map_copy_value = other_element_value;

        __this__kw_map.put(__this__kw_map_copy_key, __this__kw_map_copy_value);
      }
      this.kw_map = __this__kw_map;
    }
    // Same per-map copy as kw_map; each of the seven maps is checked on its own, so any mix of set
    // and unset maps carries over as it was.
    if (other.isSetTag_map()) {
      Map<String,Double> __this__tag_map = new HashMap<String,Double>();
      for (Map.Entry<String, Double> other_element : other.tag_map.entrySet()) {

        String other_element_key = other_element.getKey();
        Double other_element_value = other_element.getValue();

        String __this__tag_map_copy_key = other_element_key;

        Double __this__tag_map_copy_value = other_element_value;

        __this__tag_map.put(__this__tag_map_copy_key, __this__tag_map_copy_value);
      }
      this.tag_map = __this__tag_map;
    }
    if (other.isSetTopic_map()) {
      Map<String,Double> __this__topic_map = new HashMap<String,Double>();
      for (Map.Entry<String, Double> other_element : other.topic_map.entrySet()) {

        String other_element_key = other_element.getKey();
        Double other_element_value = other_element.getValue();

        String __this__topic_map_copy_key = other_element_key;

        Double __this__topic_map_copy_value = other_element_value;

        __this__topic_map.put(__this__topic_map_copy_key, __this__topic_map_copy_value);
      }
      this.topic_map = __this__topic_map;
    }
    if (other.isSetAccount_map()) {
      Map<String,Double> __this__account_map = new HashMap<String,Double>();
      for (Map.Entry<String, Double> other_element : other.account_map.entrySet()) {

        String other_element_key = other_element.getKey();
        Double other_element_value = other_element.getValue();

        String __this__account_map_copy_key = other_element_key;

        Double __this__account_map_copy_value = other_element_value;

        __this__account_map.put(__this__account_map_copy_key, __this__account_map_copy_value);
      }
      this.account_map = __this__account_map;
    }
    if (other.isSetTitle_map()) {
      Map<String,Double> __this__title_map = new HashMap<String,Double>();
      for (Map.Entry<String, Double> other_element : other.title_map.entrySet()) {

        String other_element_key = other_element.getKey();
        Double other_element_value = other_element.getValue();

        String __this__title_map_copy_key = other_element_key;

        Double __this__title_map_copy_value = other_element_value;

        __this__title_map.put(__this__title_map_copy_key, __this__title_map_copy_value);
      }
      this.title_map = __this__title_map;
    }
    if (other.isSetOther_map()) {
      Map<String,Double> __this__other_map = new HashMap<String,Double>();
      for (Map.Entry<String, Double> other_element : other.other_map.entrySet()) {

        String other_element_key = other_element.getKey();
        Double other_element_value = other_element.getValue();

        String __this__other_map_copy_key = other_element_key;

        Double __this__other_map_copy_value = other_element_value;

        __this__other_map.put(__this__other_map_copy_key, __this__other_map_copy_value);
      }
      this.other_map = __this__other_map;
    }
    if (other.isSetLda_map()) {
      Map<String,Double> __this__lda_map = new HashMap<String,Double>();
      for (Map.Entry<String, Double> other_element : other.lda_map.entrySet()) {

        String other_element_key = other_element.getKey();
        Double other_element_value = other_element.getValue();

        String __this__lda_map_copy_key = other_element_key;

        Double __this__lda_map_copy_value = other_element_value;

        __this__lda_map.put(__this__lda_map_copy_key, __this__lda_map_copy_value);
      }
      this.lda_map = __this__lda_map;
    }
  }

  /**
   * Gives an independent struct: puts into this profile's maps after the copy do not reach the
   * copy, and the reverse also holds.
   */
  public UserProfile deepCopy() {
    return new UserProfile(this);
  }

  @Override
  public void clear() {
    // Clears the isset bit as well as zeroing the value, so after clear isSetUpdate_time is false.
    // The maps become null (unset), not empty.
    setUpdate_timeIsSet(false);
    this.update_time = 0;
    this.kw_map = null;
    this.tag_map = null;
    this.topic_map = null;
    this.account_map = null;
    this.title_map = null;
    this.other_map = null;
    this.lda_map = null;
  }

  public long getUpdate_time() {
    return this.update_time;
  }

  /**
   * Returns this so calls can be chained, for example new
   * UserProfile().setUpdate_time(t).setKw_map(m).
   */
  public UserProfile setUpdate_time(long update_time) {
    this.update_time = update_time;
    setUpdate_timeIsSet(true);
    return this;
  }

  public void unsetUpdate_time() {
    // Clears only the bit; the old number stays in update_time, and the standard scheme still
    // writes it and equals still compares it.
    __isset_bit_vector.clear(__UPDATE_TIME_ISSET_ID);
  }

  /** Returns true if field update_time is set (has been assigned a value) and false otherwise */
  public boolean isSetUpdate_time() {
    return __isset_bit_vector.get(__UPDATE_TIME_ISSET_ID);
  }

  public void setUpdate_timeIsSet(boolean value) {
    // The only path that changes the bit; the constructor, setUpdate_time, clear and both read
    // schemes all go through it.
    __isset_bit_vector.set(__UPDATE_TIME_ISSET_ID, value);
  }

  public int getKw_mapSize() {
    // Null-safe, so an unset map reports 0, the same as an empty one.
    return (this.kw_map == null) ? 0 : this.kw_map.size();
  }

  /**
   * Creates the map on the first put, which also makes the field count as set. The double is boxed
   * to Double, and a repeated key replaces its earlier weight, so the size does not grow.
   */
  public void putToKw_map(String key, double val) {
    if (this.kw_map == null) {
      this.kw_map = new HashMap<String,Double>();
    }
    this.kw_map.put(key, val);
  }

  public Map<String,Double> getKw_map() {
    // Returns the live map, or null when unset; changes made through it change this struct.
    return this.kw_map;
  }

  public UserProfile setKw_map(Map<String,Double> kw_map) {
    // Stores the reference as given; passing null unsets the field.
    this.kw_map = kw_map;
    return this;
  }

  public void unsetKw_map() {
    this.kw_map = null;
  }

  /** Returns true if field kw_map is set (has been assigned a value) and false otherwise */
  public boolean isSetKw_map() {
    return this.kw_map != null;
  }

  /**
   * Only false has an effect, nulling the map. true does nothing, because a map is set just by
   * being non-null, so the read paths assign the map before they call this.
   */
  public void setKw_mapIsSet(boolean value) {
    if (!value) {
      this.kw_map = null;
    }
  }

  public int getTag_mapSize() {
    return (this.tag_map == null) ? 0 : this.tag_map.size();
  }

  /**
   * Like putToKw_map: the first put creates an empty HashMap and marks tag_map set.
   */
  public void putToTag_map(String key, double val) {
    if (this.tag_map == null) {
      this.tag_map = new HashMap<String,Double>();
    }
    this.tag_map.put(key, val);
  }

  public Map<String,Double> getTag_map() {
    return this.tag_map;
  }

  public UserProfile setTag_map(Map<String,Double> tag_map) {
    this.tag_map = tag_map;
    return this;
  }

  public void unsetTag_map() {
    this.tag_map = null;
  }

  /** Returns true if field tag_map is set (has been assigned a value) and false otherwise */
  public boolean isSetTag_map() {
    return this.tag_map != null;
  }

  public void setTag_mapIsSet(boolean value) {
    if (!value) {
      this.tag_map = null;
    }
  }

  public int getTopic_mapSize() {
    return (this.topic_map == null) ? 0 : this.topic_map.size();
  }

  /**
   * Lazily creates topic_map, so a profile built only with putTo calls never needs a prior
   * setTopic_map.
   */
  public void putToTopic_map(String key, double val) {
    if (this.topic_map == null) {
      this.topic_map = new HashMap<String,Double>();
    }
    this.topic_map.put(key, val);
  }

  public Map<String,Double> getTopic_map() {
    return this.topic_map;
  }

  public UserProfile setTopic_map(Map<String,Double> topic_map) {
    this.topic_map = topic_map;
    return this;
  }

  public void unsetTopic_map() {
    this.topic_map = null;
  }

  /** Returns true if field topic_map is set (has been assigned a value) and false otherwise */
  public boolean isSetTopic_map() {
    return this.topic_map != null;
  }

  public void setTopic_mapIsSet(boolean value) {
    if (!value) {
      this.topic_map = null;
    }
  }

  public int getAccount_mapSize() {
    return (this.account_map == null) ? 0 : this.account_map.size();
  }

  public void putToAccount_map(String key, double val) {
    if (this.account_map == null) {
      this.account_map = new HashMap<String,Double>();
    }
    this.account_map.put(key, val);
  }

  public Map<String,Double> getAccount_map() {
    return this.account_map;
  }

  /**
   * Stores the caller's map without copying; deepCopy is the way to detach it.
   */
  public UserProfile setAccount_map(Map<String,Double> account_map) {
    this.account_map = account_map;
    return this;
  }

  public void unsetAccount_map() {
    this.account_map = null;
  }

  /** Returns true if field account_map is set (has been assigned a value) and false otherwise */
  public boolean isSetAccount_map() {
    return this.account_map != null;
  }

  public void setAccount_mapIsSet(boolean value) {
    if (!value) {
      this.account_map = null;
    }
  }

  public int getTitle_mapSize() {
    return (this.title_map == null) ? 0 : this.title_map.size();
  }

  public void putToTitle_map(String key, double val) {
    if (this.title_map == null) {
      this.title_map = new HashMap<String,Double>();
    }
    this.title_map.put(key, val);
  }

  public Map<String,Double> getTitle_map() {
    return this.title_map;
  }

  public UserProfile setTitle_map(Map<String,Double> title_map) {
    this.title_map = title_map;
    return this;
  }

  public void unsetTitle_map() {
    this.title_map = null;
  }

  /** Returns true if field title_map is set (has been assigned a value) and false otherwise */
  public boolean isSetTitle_map() {
    return this.title_map != null;
  }

  public void setTitle_mapIsSet(boolean value) {
    if (!value) {
      this.title_map = null;
    }
  }

  public int getOther_mapSize() {
    return (this.other_map == null) ? 0 : this.other_map.size();
  }

  public void putToOther_map(String key, double val) {
    if (this.other_map == null) {
      this.other_map = new HashMap<String,Double>();
    }
    this.other_map.put(key, val);
  }

  public Map<String,Double> getOther_map() {
    return this.other_map;
  }

  public UserProfile setOther_map(Map<String,Double> other_map) {
    this.other_map = other_map;
    return this;
  }

  public void unsetOther_map() {
    this.other_map = null;
  }

  /** Returns true if field other_map is set (has been assigned a value) and false otherwise */
  public boolean isSetOther_map() {
    return this.other_map != null;
  }

  public void setOther_mapIsSet(boolean value) {
    if (!value) {
      this.other_map = null;
    }
  }

  public int getLda_mapSize() {
    return (this.lda_map == null) ? 0 : this.lda_map.size();
  }

  /**
   * lda_map is handled like the other six maps; it has no isset bit, and only null means unset.
   */
  public void putToLda_map(String key, double val) {
    if (this.lda_map == null) {
      this.lda_map = new HashMap<String,Double>();
    }
    this.lda_map.put(key, val);
  }

  public Map<String,Double> getLda_map() {
    return this.lda_map;
  }

  public UserProfile setLda_map(Map<String,Double> lda_map) {
    this.lda_map = lda_map;
    return this;
  }

  public void unsetLda_map() {
    this.lda_map = null;
  }

  /** Returns true if field lda_map is set (has been assigned a value) and false otherwise */
  public boolean isSetLda_map() {
    return this.lda_map != null;
  }

  public void setLda_mapIsSet(boolean value) {
    if (!value) {
      this.lda_map = null;
    }
  }

  /**
   * Setter keyed by _Fields; a null value unsets the field. UPDATE_TIME needs a Long, so an
   * Integer fails the cast with ClassCastException. The map casts are unchecked, so a map with
   * other element types is accepted here and fails only when its values are later unboxed as
   * Double.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case UPDATE_TIME:
      if (value == null) {
        unsetUpdate_time();
      } else {
        setUpdate_time((Long)value);
      }
      break;

    case KW_MAP:
      if (value == null) {
        unsetKw_map();
      } else {
        setKw_map((Map<String,Double>)value);
      }
      break;

    case TAG_MAP:
      if (value == null) {
        unsetTag_map();
      } else {
        setTag_map((Map<String,Double>)value);
      }
      break;

    case TOPIC_MAP:
      if (value == null) {
        unsetTopic_map();
      } else {
        setTopic_map((Map<String,Double>)value);
      }
      break;

    case ACCOUNT_MAP:
      if (value == null) {
        unsetAccount_map();
      } else {
        setAccount_map((Map<String,Double>)value);
      }
      break;

    case TITLE_MAP:
      if (value == null) {
        unsetTitle_map();
      } else {
        setTitle_map((Map<String,Double>)value);
      }
      break;

    case OTHER_MAP:
      if (value == null) {
        unsetOther_map();
      } else {
        setOther_map((Map<String,Double>)value);
      }
      break;

    case LDA_MAP:
      if (value == null) {
        unsetLda_map();
      } else {
        setLda_map((Map<String,Double>)value);
      }
      break;

    }
  }

  /**
   * Boxes update_time even when it is unset, so an unset timestamp reads as 0 here. A null field
   * makes the switch throw NullPointerException, so the IllegalStateException below is reached
   * only by a constant the switch does not list.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case UPDATE_TIME:
      return Long.valueOf(getUpdate_time());

    case KW_MAP:
      return getKw_map();

    case TAG_MAP:
      return getTag_map();

    case TOPIC_MAP:
      return getTopic_map();

    case ACCOUNT_MAP:
      return getAccount_map();

    case TITLE_MAP:
      return getTitle_map();

    case OTHER_MAP:
      return getOther_map();

    case LDA_MAP:
      return getLda_map();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Checked explicitly so a null field gives IllegalArgumentException instead of the
    // NullPointerException a switch on null would throw.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case UPDATE_TIME:
      return isSetUpdate_time();
    case KW_MAP:
      return isSetKw_map();
    case TAG_MAP:
      return isSetTag_map();
    case TOPIC_MAP:
      return isSetTopic_map();
    case ACCOUNT_MAP:
      return isSetAccount_map();
    case TITLE_MAP:
      return isSetTitle_map();
    case OTHER_MAP:
      return isSetOther_map();
    case LDA_MAP:
      return isSetLda_map();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    // Any non-UserProfile argument, subclasses aside, is simply unequal; the typed overload does
    // the field comparison.
    if (that instanceof UserProfile)
      return this.equals((UserProfile)that);
    return false;
  }

  public boolean equals(UserProfile that) {
    if (that == null)
      return false;

    // Both presence flags are fixed to true, so update_time is compared by value whether or not
    // its isset bit is on. For example, two profiles with update_time 0, one set and one unset,
    // still count as equal.
    boolean this_present_update_time = true;
    boolean that_present_update_time = true;
    if (this_present_update_time || that_present_update_time) {
      if (!(this_present_update_time && that_present_update_time))
        return false;
      if (this.update_time != that.update_time)
        return false;
    }

    // The "true &&" leaves only the isset test. One null map and one non-null map, even an empty
    // one, make the profiles unequal; two set maps are compared with Map.equals.
    boolean this_present_kw_map = true && this.isSetKw_map();
    boolean that_present_kw_map = true && that.isSetKw_map();
    if (this_present_kw_map || that_present_kw_map) {
      if (!(this_present_kw_map && that_present_kw_map))
        return false;
      if (!this.kw_map.equals(that.kw_map))
        return false;
    }

    boolean this_present_tag_map = true && this.isSetTag_map();
    boolean that_present_tag_map = true && that.isSetTag_map();
    if (this_present_tag_map || that_present_tag_map) {
      if (!(this_present_tag_map && that_present_tag_map))
        return false;
      if (!this.tag_map.equals(that.tag_map))
        return false;
    }

    boolean this_present_topic_map = true && this.isSetTopic_map();
    boolean that_present_topic_map = true && that.isSetTopic_map();
    if (this_present_topic_map || that_present_topic_map) {
      if (!(this_present_topic_map && that_present_topic_map))
        return false;
      if (!this.topic_map.equals(that.topic_map))
        return false;
    }

    boolean this_present_account_map = true && this.isSetAccount_map();
    boolean that_present_account_map = true && that.isSetAccount_map();
    if (this_present_account_map || that_present_account_map) {
      if (!(this_present_account_map && that_present_account_map))
        return false;
      if (!this.account_map.equals(that.account_map))
        return false;
    }

    boolean this_present_title_map = true && this.isSetTitle_map();
    boolean that_present_title_map = true && that.isSetTitle_map();
    if (this_present_title_map || that_present_title_map) {
      if (!(this_present_title_map && that_present_title_map))
        return false;
      if (!this.title_map.equals(that.title_map))
        return false;
    }

    boolean this_present_other_map = true && this.isSetOther_map();
    boolean that_present_other_map = true && that.isSetOther_map();
    if (this_present_other_map || that_present_other_map) {
      if (!(this_present_other_map && that_present_other_map))
        return false;
      if (!this.other_map.equals(that.other_map))
        return false;
    }

    boolean this_present_lda_map = true && this.isSetLda_map();
    boolean that_present_lda_map = true && that.isSetLda_map();
    if (this_present_lda_map || that_present_lda_map) {
      if (!(this_present_lda_map && that_present_lda_map))
        return false;
      if (!this.lda_map.equals(that.lda_map))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Compares fields in id order and returns at the first difference. For each field an unset value
   * sorts before a set one, because Boolean false is less than true, and values are compared only
   * when both are set. For example, if this kw_map is null and the other's is not,
   * false.compareTo(true) is negative, so this sorts first whatever the later fields hold. Unlike
   * equals, update_time counts here only when set.
   */
  public int compareTo(UserProfile other) {
    // Differs only when a subclass is involved; classes are then ordered by their names.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    UserProfile typedOther = (UserProfile)other;

    lastComparison = Boolean.valueOf(isSetUpdate_time()).compareTo(typedOther.isSetUpdate_time());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUpdate_time()) {
      lastComparison = TBaseHelper.compareTo(this.update_time, typedOther.update_time);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetKw_map()).compareTo(typedOther.isSetKw_map());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetKw_map()) {
      lastComparison = TBaseHelper.compareTo(this.kw_map, typedOther.kw_map);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTag_map()).compareTo(typedOther.isSetTag_map());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTag_map()) {
      lastComparison = TBaseHelper.compareTo(this.tag_map, typedOther.tag_map);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTopic_map()).compareTo(typedOther.isSetTopic_map());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTopic_map()) {
      lastComparison = TBaseHelper.compareTo(this.topic_map, typedOther.topic_map);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAccount_map()).compareTo(typedOther.isSetAccount_map());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAccount_map()) {
      lastComparison = TBaseHelper.compareTo(this.account_map, typedOther.account_map);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTitle_map()).compareTo(typedOther.isSetTitle_map());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTitle_map()) {
      lastComparison = TBaseHelper.compareTo(this.title_map, typedOther.title_map);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOther_map()).compareTo(typedOther.isSetOther_map());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOther_map()) {
      lastComparison = TBaseHelper.compareTo(this.other_map, typedOther.other_map);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLda_map()).compareTo(typedOther.isSetLda_map());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLda_map()) {
      lastComparison = TBaseHelper.compareTo(this.lda_map, typedOther.lda_map);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    // Unknown ids give null, as described in findByThriftId.
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    // A new scheme object is created on each call, so a read carries no state over from an earlier
    // one.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    // Uses the same lookup as read; the encoding follows the protocol's scheme, not anything
    // stored in the struct.
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // first is set to false right after update_time, so every later field gets a ", " before it.
    StringBuilder sb = new StringBuilder("UserProfile(");
    boolean first = true;

    // update_time is printed even when unset. Null maps print as "null" and others use
    // Map.toString, for example UserProfile(update_time:5, kw_map:{a=1.0}, tag_map:null, ...).
    sb.append("update_time:");
    sb.append(this.update_time);
    first = false;
    if (!first) sb.append(", ");
    sb.append("kw_map:");
    if (this.kw_map == null) {
      sb.append("null");
    } else {
      sb.append(this.kw_map);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("tag_map:");
    if (this.tag_map == null) {
      sb.append("null");
    } else {
      sb.append(this.tag_map);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("topic_map:");
    if (this.topic_map == null) {
      sb.append("null");
    } else {
      sb.append(this.topic_map);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("account_map:");
    if (this.account_map == null) {
      sb.append("null");
    } else {
      sb.append(this.account_map);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("title_map:");
    if (this.title_map == null) {
      sb.append("null");
    } else {
      sb.append(this.title_map);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("other_map:");
    if (this.other_map == null) {
      sb.append("null");
    } else {
      sb.append(this.other_map);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("lda_map:");
    if (this.lda_map == null) {
      sb.append("null");
    } else {
      sb.append(this.lda_map);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Called by the standard scheme before writing and after reading; with no required fields it
   * never throws.
   */
  public void validate() throws TException {
    // no required fields to check
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // The whole struct is encoded with TCompactProtocol straight onto the object stream; a
      // TException is wrapped in IOException, as Java serialization requires.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization doesn't run the field initializers, so the bit vector is recreated here.
      __isset_bit_vector = new BitSet(1);
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // Decoding errors reach the deserializer as IOException, with the TException kept as the
      // cause.
      throw new IOException(te);
    }
  }

  private static class UserProfileStandardSchemeFactory implements SchemeFactory {
    /**
     * Creates a new scheme on each request; the scheme keeps no fields.
     */
    public UserProfileStandardScheme getScheme() {
      return new UserProfileStandardScheme();
    }
  }

  private static class UserProfileStandardScheme extends StandardScheme<UserProfile> {

    /**
     * Reads tagged fields until STOP, in whatever order they arrive. A known id with the expected
     * wire type is decoded; a wrong type or an unknown id is skipped with TProtocolUtil.skip.
     * Fields absent from the stream keep whatever this object already held, because nothing is
     * cleared first.
     */
    public void read(TProtocol iprot, UserProfile struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // UPDATE_TIME
            if (schemeField.type == TType.I64) {
              struct.update_time = iprot.readI64();
              // Marks the timestamp set once it is read, so a profile decoded from a stream that
              // holds field 1 always reports isSetUpdate_time true.
              struct.setUpdate_timeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // KW_MAP
            if (schemeField.type == TType.MAP) {
              {
                TMap _map0 = iprot.readMapBegin();
                // Capacity is twice the declared count so the HashMap stays under its 0.75 load
                // factor. For example, 6 entries request 12, which HashMap rounds to 16 with
                // threshold 12, so it never resizes. A count of 0 gives an empty map that still
                // counts as set.
                struct.kw_map = new HashMap<String,Double>(2*_map0.size);
                for (int _i1 = 0; _i1 < _map0.size; ++_i1)
                {
                  String _key2;
                  double _val3;
                  _key2 = iprot.readString();
                  _val3 = iprot.readDouble();
                  // A repeated key overwrites the earlier weight, so the map can end up with fewer
                  // entries than the count in the header.
                  struct.kw_map.put(_key2, _val3);
                }
                // Must follow the last entry so the protocol stays aligned for the next field
                // header.
                iprot.readMapEnd();
              }
              // Has no effect here, because kw_map was just assigned a non-null map.
              struct.setKw_mapIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // TAG_MAP
            if (schemeField.type == TType.MAP) {
              {
                TMap _map4 = iprot.readMapBegin();
                // Replaces any tag_map the struct held before, rather than merging into it.
                struct.tag_map = new HashMap<String,Double>(2*_map4.size);
                for (int _i5 = 0; _i5 < _map4.size; ++_i5)
                {
                  String _key6;
                  double _val7;
                  _key6 = iprot.readString();
                  _val7 = iprot.readDouble();
                  struct.tag_map.put(_key6, _val7);
                }
                iprot.readMapEnd();
              }
              struct.setTag_mapIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // TOPIC_MAP
            if (schemeField.type == TType.MAP) {
              {
                TMap _map8 = iprot.readMapBegin();
                struct.topic_map = new HashMap<String,Double>(2*_map8.size);
                for (int _i9 = 0; _i9 < _map8.size; ++_i9)
                {
                  String _key10;
                  double _val11;
                  _key10 = iprot.readString();
                  _val11 = iprot.readDouble();
                  struct.topic_map.put(_key10, _val11);
                }
                iprot.readMapEnd();
              }
              struct.setTopic_mapIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // ACCOUNT_MAP
            if (schemeField.type == TType.MAP) {
              {
                TMap _map12 = iprot.readMapBegin();
                struct.account_map = new HashMap<String,Double>(2*_map12.size);
                for (int _i13 = 0; _i13 < _map12.size; ++_i13)
                {
                  String _key14;
                  double _val15;
                  _key14 = iprot.readString();
                  _val15 = iprot.readDouble();
                  struct.account_map.put(_key14, _val15);
                }
                iprot.readMapEnd();
              }
              struct.setAccount_mapIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // TITLE_MAP
            if (schemeField.type == TType.MAP) {
              {
                TMap _map16 = iprot.readMapBegin();
                struct.title_map = new HashMap<String,Double>(2*_map16.size);
                for (int _i17 = 0; _i17 < _map16.size; ++_i17)
                {
                  String _key18;
                  double _val19;
                  _key18 = iprot.readString();
                  _val19 = iprot.readDouble();
                  struct.title_map.put(_key18, _val19);
                }
                iprot.readMapEnd();
              }
              struct.setTitle_mapIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // OTHER_MAP
            if (schemeField.type == TType.MAP) {
              {
                TMap _map20 = iprot.readMapBegin();
                struct.other_map = new HashMap<String,Double>(2*_map20.size);
                for (int _i21 = 0; _i21 < _map20.size; ++_i21)
                {
                  String _key22;
                  double _val23;
                  _key22 = iprot.readString();
                  _val23 = iprot.readDouble();
                  struct.other_map.put(_key22, _val23);
                }
                iprot.readMapEnd();
              }
              struct.setOther_mapIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // LDA_MAP
            if (schemeField.type == TType.MAP) {
              {
                TMap _map24 = iprot.readMapBegin();
                struct.lda_map = new HashMap<String,Double>(2*_map24.size);
                for (int _i25 = 0; _i25 < _map24.size; ++_i25)
                {
                  String _key26;
                  double _val27;
                  _key26 = iprot.readString();
                  _val27 = iprot.readDouble();
                  struct.lda_map.put(_key26, _val27);
                }
                iprot.readMapEnd();
              }
              struct.setLda_mapIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Ids 9 and up, or 0, are skipped, so data with extra fields can still be read.
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Closes each field before the next readFieldBegin, including skipped fields.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      struct.validate();
    }

    /**
     * Writes update_time every time, even when unset (as its current value, 0 after clear), and
     * writes each map only when it is non-null, all in id order. Because the reader then marks
     * update_time set, after a standard round trip the timestamp always reads back as set.
     */
    public void write(TProtocol oprot, UserProfile struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(UPDATE_TIME_FIELD_DESC);
      oprot.writeI64(struct.update_time);
      oprot.writeFieldEnd();
      if (struct.kw_map != null) {
        oprot.writeFieldBegin(KW_MAP_FIELD_DESC);
        {
          // The header gives the key type, the value type and the count taken from size() before
          // the loop, so the map must not change while it is written or the count and the entries
          // will differ.
          oprot.writeMapBegin(new TMap(TType.STRING, TType.DOUBLE, struct.kw_map.size()));
          for (Map.Entry<String, Double> _iter28 : struct.kw_map.entrySet())
          {
            oprot.writeString(_iter28.getKey());
            // getValue() is unboxed to double, so a null value in the map throws
            // NullPointerException here.
            oprot.writeDouble(_iter28.getValue());
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.tag_map != null) {
        oprot.writeFieldBegin(TAG_MAP_FIELD_DESC);
        {
          oprot.writeMapBegin(new TMap(TType.STRING, TType.DOUBLE, struct.tag_map.size()));
          for (Map.Entry<String, Double> _iter29 : struct.tag_map.entrySet())
          {
            oprot.writeString(_iter29.getKey());
            oprot.writeDouble(_iter29.getValue());
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.topic_map != null) {
        oprot.writeFieldBegin(TOPIC_MAP_FIELD_DESC);
        {
          oprot.writeMapBegin(new TMap(TType.STRING, TType.DOUBLE, struct.topic_map.size()));
          for (Map.Entry<String, Double> _iter30 : struct.topic_map.entrySet())
          {
            oprot.writeString(_iter30.getKey());
            oprot.writeDouble(_iter30.getValue());
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.account_map != null) {
        oprot.writeFieldBegin(ACCOUNT_MAP_FIELD_DESC);
        {
          oprot.writeMapBegin(new TMap(TType.STRING, TType.DOUBLE, struct.account_map.size()));
          for (Map.Entry<String, Double> _iter31 : struct.account_map.entrySet())
          {
            oprot.writeString(_iter31.getKey());
            oprot.writeDouble(_iter31.getValue());
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.title_map != null) {
        oprot.writeFieldBegin(TITLE_MAP_FIELD_DESC);
        {
          oprot.writeMapBegin(new TMap(TType.STRING, TType.DOUBLE, struct.title_map.size()));
          for (Map.Entry<String, Double> _iter32 : struct.title_map.entrySet())
          {
            oprot.writeString(_iter32.getKey());
            oprot.writeDouble(_iter32.getValue());
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.other_map != null) {
        oprot.writeFieldBegin(OTHER_MAP_FIELD_DESC);
        {
          oprot.writeMapBegin(new TMap(TType.STRING, TType.DOUBLE, struct.other_map.size()));
          for (Map.Entry<String, Double> _iter33 : struct.other_map.entrySet())
          {
            oprot.writeString(_iter33.getKey());
            oprot.writeDouble(_iter33.getValue());
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.lda_map != null) {
        oprot.writeFieldBegin(LDA_MAP_FIELD_DESC);
        {
          oprot.writeMapBegin(new TMap(TType.STRING, TType.DOUBLE, struct.lda_map.size()));
          for (Map.Entry<String, Double> _iter34 : struct.lda_map.entrySet())
          {
            oprot.writeString(_iter34.getKey());
            oprot.writeDouble(_iter34.getValue());
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      // The stop marker is what ends the reader's loop; without it the reader would go on reading
      // past the struct.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class UserProfileTupleSchemeFactory implements SchemeFactory {
    public UserProfileTupleScheme getScheme() {
      return new UserProfileTupleScheme();
    }
  }

  /**
   * No field ids or types go on the wire, so writer and reader must agree on this exact layout and
   * field order; adding a field means changing both methods the same way.
   */
  private static class UserProfileTupleScheme extends TupleScheme<UserProfile> {

    @Override
    public void write(TProtocol prot, UserProfile struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit positions 0 to 7 follow the field id minus one: bit 0 for update_time up to bit 7 for
      // lda_map.
      BitSet optionals = new BitSet();
      if (struct.isSetUpdate_time()) {
        optionals.set(0);
      }
      if (struct.isSetKw_map()) {
        optionals.set(1);
      }
      if (struct.isSetTag_map()) {
        optionals.set(2);
      }
      if (struct.isSetTopic_map()) {
        optionals.set(3);
      }
      if (struct.isSetAccount_map()) {
        optionals.set(4);
      }
      if (struct.isSetTitle_map()) {
        optionals.set(5);
      }
      if (struct.isSetOther_map()) {
        optionals.set(6);
      }
      if (struct.isSetLda_map()) {
        optionals.set(7);
      }
      // Written as a fixed 8-bit mask. For example, with update_time and tag_map set, bits 0 and 2
      // are on, then the i64 follows, then tag_map's count and its pairs.
      oprot.writeBitSet(optionals, 8);
      // Unlike the standard scheme, an unset update_time is left out here and comes back unset
      // after a read.
      if (struct.isSetUpdate_time()) {
        oprot.writeI64(struct.update_time);
      }
      if (struct.isSetKw_map()) {
        {
          // Only a bare i32 count goes out, with no key or value type header; the reader supplies
          // STRING and DOUBLE itself.
          oprot.writeI32(struct.kw_map.size());
          for (Map.Entry<String, Double> _iter35 : struct.kw_map.entrySet())
          {
            oprot.writeString(_iter35.getKey());
            oprot.writeDouble(_iter35.getValue());
          }
        }
      }
      if (struct.isSetTag_map()) {
        {
          // Values follow the mask in the same order the bits were tested, so a reader that finds
          // bit 2 reads this count next.
          oprot.writeI32(struct.tag_map.size());
          for (Map.Entry<String, Double> _iter36 : struct.tag_map.entrySet())
          {
            oprot.writeString(_iter36.getKey());
            oprot.writeDouble(_iter36.getValue());
          }
        }
      }
      if (struct.isSetTopic_map()) {
        {
          oprot.writeI32(struct.topic_map.size());
          for (Map.Entry<String, Double> _iter37 : struct.topic_map.entrySet())
          {
            oprot.writeString(_iter37.getKey());
            oprot.writeDouble(_iter37.getValue());
          }
        }
      }
      if (struct.isSetAccount_map()) {
        {
          oprot.writeI32(struct.account_map.size());
          for (Map.Entry<String, Double> _iter38 : struct.account_map.entrySet())
          {
            oprot.writeString(_iter38.getKey());
            oprot.writeDouble(_iter38.getValue());
          }
        }
      }
      if (struct.isSetTitle_map()) {
        {
          oprot.writeI32(struct.title_map.size());
          for (Map.Entry<String, Double> _iter39 : struct.title_map.entrySet())
          {
            oprot.writeString(_iter39.getKey());
            oprot.writeDouble(_iter39.getValue());
          }
        }
      }
      if (struct.isSetOther_map()) {
        {
          oprot.writeI32(struct.other_map.size());
          for (Map.Entry<String, Double> _iter40 : struct.other_map.entrySet())
          {
            oprot.writeString(_iter40.getKey());
            oprot.writeDouble(_iter40.getValue());
          }
        }
      }
      if (struct.isSetLda_map()) {
        {
          oprot.writeI32(struct.lda_map.size());
          for (Map.Entry<String, Double> _iter41 : struct.lda_map.entrySet())
          {
            oprot.writeString(_iter41.getKey());
            oprot.writeDouble(_iter41.getValue());
          }
        }
      }
    }

    @Override
    public void read(TProtocol prot, UserProfile struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the mask written by write; each set bit means its value follows, in the same order.
      BitSet incoming = iprot.readBitSet(8);
      // Fields whose bit is clear are left as they were on this object, not reset.
      if (incoming.get(0)) {
        struct.update_time = iprot.readI64();
        struct.setUpdate_timeIsSet(true);
      }
      if (incoming.get(1)) {
        {
          // The TMap is built here only to hold the count read from the stream; its types are
          // fixed, not read.
          TMap _map42 = new TMap(TType.STRING, TType.DOUBLE, iprot.readI32());
          // Same 2-times-count capacity as the standard scheme, so up to that many entries fit
          // without a resize.
          struct.kw_map = new HashMap<String,Double>(2*_map42.size);
          for (int _i43 = 0; _i43 < _map42.size; ++_i43)
          {
            String _key44;
            double _val45;
            _key44 = iprot.readString();
            _val45 = iprot.readDouble();
            struct.kw_map.put(_key44, _val45);
          }
        }
        // Has no effect, because kw_map was already assigned a non-null map above.
        struct.setKw_mapIsSet(true);
      }
      if (incoming.get(2)) {
        {
          TMap _map46 = new TMap(TType.STRING, TType.DOUBLE, iprot.readI32());
          struct.tag_map = new HashMap<String,Double>(2*_map46.size);
          for (int _i47 = 0; _i47 < _map46.size; ++_i47)
          {
            String _key48;
            double _val49;
            _key48 = iprot.readString();
            _val49 = iprot.readDouble();
            struct.tag_map.put(_key48, _val49);
          }
        }
        struct.setTag_mapIsSet(true);
      }
      if (incoming.get(3)) {
        {
          TMap _map50 = new TMap(TType.STRING, TType.DOUBLE, iprot.readI32());
          struct.topic_map = new HashMap<String,Double>(2*_map50.size);
          for (int _i51 = 0; _i51 < _map50.size; ++_i51)
          {
            String _key52;
            double _val53;
            _key52 = iprot.readString();
            _val53 = iprot.readDouble();
            struct.topic_map.put(_key52, _val53);
          }
        }
        struct.setTopic_mapIsSet(true);
      }
      if (incoming.get(4)) {
        {
          TMap _map54 = new TMap(TType.STRING, TType.DOUBLE, iprot.readI32());
          struct.account_map = new HashMap<String,Double>(2*_map54.size);
          for (int _i55 = 0; _i55 < _map54.size; ++_i55)
          {
            String _key56;
            double _val57;
            _key56 = iprot.readString();
            _val57 = iprot.readDouble();
            struct.account_map.put(_key56, _val57);
          }
        }
        struct.setAccount_mapIsSet(true);
      }
      if (incoming.get(5)) {
        {
          TMap _map58 = new TMap(TType.STRING, TType.DOUBLE, iprot.readI32());
          struct.title_map = new HashMap<String,Double>(2*_map58.size);
          for (int _i59 = 0; _i59 < _map58.size; ++_i59)
          {
            String _key60;
            double _val61;
            _key60 = iprot.readString();
            _val61 = iprot.readDouble();
            struct.title_map.put(_key60, _val61);
          }
        }
        struct.setTitle_mapIsSet(true);
      }
      if (incoming.get(6)) {
        {
          TMap _map62 = new TMap(TType.STRING, TType.DOUBLE, iprot.readI32());
          struct.other_map = new HashMap<String,Double>(2*_map62.size);
          for (int _i63 = 0; _i63 < _map62.size; ++_i63)
          {
            String _key64;
            double _val65;
            _key64 = iprot.readString();
            _val65 = iprot.readDouble();
            struct.other_map.put(_key64, _val65);
          }
        }
        struct.setOther_mapIsSet(true);
      }
      if (incoming.get(7)) {
        {
          TMap _map66 = new TMap(TType.STRING, TType.DOUBLE, iprot.readI32());
          // Repeated keys in the stream overwrite earlier weights, the same as in the standard
          // read.
          struct.lda_map = new HashMap<String,Double>(2*_map66.size);
          for (int _i67 = 0; _i67 < _map66.size; ++_i67)
          {
            String _key68;
            double _val69;
            _key68 = iprot.readString();
            _val69 = iprot.readDouble();
            struct.lda_map.put(_key68, _val69);
          }
        }
        struct.setLda_mapIsSet(true);
      }
    }
  }

}
