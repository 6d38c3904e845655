/*
 * Holds one MessagingClientEvent, set through Builder, and exposes it as protobuf field 1 for
 * encoding into bytes.
 */
package app.messaging;

import com.google.firebase.encoders.proto.Protobuf;
import com.google.firebase.messaging.i0_2;
import com.google.firebase.messaging.reporting.MessagingClientEvent;

/**
 * Wraps a {@link MessagingClientEvent} for encoding.
 */
public final class MessagingEvent {

  /**
   * Built with no event set, so its event is null.
   */
  public static final MessagingEvent DEFAULT = builder().build();

  public final MessagingClientEvent event;

  public MessagingEvent(MessagingClientEvent event) {
    this.event = event;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The annotation marks this getter's value as protobuf field number 1.
   */
  @Protobuf(tag = 1)
  public MessagingClientEvent getEvent() {
    return event;
  }

  /** Convert this instance to a byte array. */
  public byte[] toByteArray() {
    return i0_2.a(this);
  }

  /** Builder for MessagingEvent. */
  public static final class Builder {

    /**
     * Stays null unless setEvent is called before build.
     */
    public MessagingClientEvent event = null;

    public MessagingEvent build() {
      return new MessagingEvent(event);
    }

    public Builder setEvent(MessagingClientEvent event) {
      this.event = event;
      return this;
    }
  }
}
