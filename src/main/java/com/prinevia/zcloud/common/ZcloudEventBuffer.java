package com.prinevia.zcloud.common;

public final class ZcloudEventBuffer {
  private ZcloudEventBuffer() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  public  static final class zEventBuffer extends
      com.google.protobuf.GeneratedMessageLite<
          zEventBuffer, zEventBuffer.Builder> implements
      zEventBufferOrBuilder {
    private zEventBuffer() {
      name_ = "";
    }
    private int bitField0_;
    private byte memoizedIsInitialized = 2;
    public static final int TIMESTAMP_FIELD_NUMBER = 1;
    private long timestamp_;
    /**
     * @return Whether the timestamp field is set.
     */
    @Override
    public boolean hasTimestamp() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * @return The timestamp.
     */
    @Override
    public long getTimestamp() {
      return timestamp_;
    }
    /**
     * @param value The timestamp to set.
     */
    private void setTimestamp(long value) {
      bitField0_ |= 0x00000001;
      timestamp_ = value;
    }
    private void clearTimestamp() {
      bitField0_ = (bitField0_ & ~0x00000001);
      timestamp_ = 0L;
    }

    public static final int NAME_FIELD_NUMBER = 2;
    private String name_;
    /**
     * @return Whether the name field is set.
     */
    @Override
    public boolean hasName() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * @return The name.
     */
    @Override
    public String getName() {
      return name_;
    }
    /**
     * @return The bytes for name.
     */
    @Override
    public com.google.protobuf.ByteString
        getNameBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(name_);
    }
    /**
     * @param value The name to set.
     */
    private void setName(
        String value) {
      value.getClass();
    bitField0_ |= 0x00000002;
      name_ = value;
    }
    private void clearName() {
      bitField0_ = (bitField0_ & ~0x00000002);
      name_ = getDefaultInstance().getName();
    }
    /**
     * @param value The bytes for name to set.
     */
    private void setNameBytes(
        com.google.protobuf.ByteString value) {
      name_ = value.toStringUtf8();
      bitField0_ |= 0x00000002;
    }

    public static final int EVENT_FIELD_NUMBER = 3;
    private Zcloud.zEvent event_;
    @Override
    public boolean hasEvent() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    @Override
    public Zcloud.zEvent getEvent() {
      return event_ == null ? Zcloud.zEvent.getDefaultInstance() : event_;
    }
    private void setEvent(Zcloud.zEvent value) {
      value.getClass();
    event_ = value;
      bitField0_ |= 0x00000004;
      }
    @SuppressWarnings({"ReferenceEquality"})
    private void mergeEvent(Zcloud.zEvent value) {
      value.getClass();
  if (event_ != null &&
          event_ != Zcloud.zEvent.getDefaultInstance()) {
        event_ =
          Zcloud.zEvent.newBuilder(event_).mergeFrom(value).buildPartial();
      } else {
        event_ = value;
      }
      bitField0_ |= 0x00000004;
    }
    private void clearEvent() {  event_ = null;
      bitField0_ = (bitField0_ & ~0x00000004);
    }

    public static zEventBuffer parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static zEventBuffer parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static zEventBuffer parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static zEventBuffer parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static zEventBuffer parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static zEventBuffer parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static zEventBuffer parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static zEventBuffer parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static zEventBuffer parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static zEventBuffer parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static zEventBuffer parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static zEventBuffer parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(zEventBuffer prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public  static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          zEventBuffer, Builder> implements
        zEventBufferOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      /**
       * @return Whether the timestamp field is set.
       */
      @Override
      public boolean hasTimestamp() {
        return instance.hasTimestamp();
      }
      /**
       * @return The timestamp.
       */
      @Override
      public long getTimestamp() {
        return instance.getTimestamp();
      }
      /**
       * @param value The timestamp to set.
       * @return This builder for chaining.
       */
      public Builder setTimestamp(long value) {
        copyOnWrite();
        instance.setTimestamp(value);
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearTimestamp() {
        copyOnWrite();
        instance.clearTimestamp();
        return this;
      }

      /**
       * @return Whether the name field is set.
       */
      @Override
      public boolean hasName() {
        return instance.hasName();
      }
      /**
       * @return The name.
       */
      @Override
      public String getName() {
        return instance.getName();
      }
      /**
       * @return The bytes for name.
       */
      @Override
      public com.google.protobuf.ByteString
          getNameBytes() {
        return instance.getNameBytes();
      }
      /**
       * @param value The name to set.
       * @return This builder for chaining.
       */
      public Builder setName(
          String value) {
        copyOnWrite();
        instance.setName(value);
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearName() {
        copyOnWrite();
        instance.clearName();
        return this;
      }
      /**
       * @param value The bytes for name to set.
       * @return This builder for chaining.
       */
      public Builder setNameBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setNameBytes(value);
        return this;
      }

      @Override
      public boolean hasEvent() {
        return instance.hasEvent();
      }
      @Override
      public Zcloud.zEvent getEvent() {
        return instance.getEvent();
      }
      public Builder setEvent(Zcloud.zEvent value) {
        copyOnWrite();
        instance.setEvent(value);
        return this;
        }
      public Builder setEvent(
          Zcloud.zEvent.Builder builderForValue) {
        copyOnWrite();
        instance.setEvent(builderForValue.build());
        return this;
      }
      public Builder mergeEvent(Zcloud.zEvent value) {
        copyOnWrite();
        instance.mergeEvent(value);
        return this;
      }
      public Builder clearEvent() {  copyOnWrite();
        instance.clearEvent();
        return this;
      }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new zEventBuffer();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "timestamp_",
              "name_",
              "event_",
            };
            String info =
                "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0003\u0001\u1502\u0000" +
                "\u0002\u1508\u0001\u0003\u1509\u0002";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<zEventBuffer> parser = PARSER;
          if (parser == null) {
            synchronized (zEventBuffer.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<zEventBuffer>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return memoizedIsInitialized;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
      return null;
    }
  }
  throw new UnsupportedOperationException();
}


private static final zEventBuffer DEFAULT_INSTANCE;
static {
  DEFAULT_INSTANCE = new zEventBuffer();
  com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      zEventBuffer.class, DEFAULT_INSTANCE);
}

public static zEventBuffer getDefaultInstance() {
  return DEFAULT_INSTANCE;
}

private static volatile com.google.protobuf.Parser<zEventBuffer> PARSER;

public static com.google.protobuf.Parser<zEventBuffer> parser() {
  return DEFAULT_INSTANCE.getParserForType();
}
}

public interface zEventBufferOrBuilder extends
com.google.protobuf.MessageLiteOrBuilder {

/**
 * @return Whether the timestamp field is set.
 */
boolean hasTimestamp();
/**
 * @return The timestamp.
 */
long getTimestamp();

/**
 * @return Whether the name field is set.
 */
boolean hasName();
/**
 * @return The name.
 */
String getName();
/**
 * @return The bytes for name.
 */
com.google.protobuf.ByteString
    getNameBytes();

boolean hasEvent();
Zcloud.zEvent getEvent();
}

}
