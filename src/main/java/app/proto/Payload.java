/*
 * Immutable wrapper around one PayloadValue, created through its Builder and turned into bytes by
 * g0_2.a.
 */
package app.proto;

import encoding.FieldTag;

import com.google.firebase.messaging.g0_2;

public final class Payload {
   private final PayloadValue value;

   Payload(final PayloadValue value) {
      this.value = value;
   }

   public byte[] toByteArray() {
      return g0_2.a(this);
   }   private static final Payload EMPTY;

   static {
      // EMPTY is built at class load with no value set, so its getValue returns null.
      EMPTY = (new Payload.Builder()).build();
   }

   /**
    * Marks the value as field tag 1 for the encoding annotations.
    */
   @FieldTag(
      tag = 1
   )
   public PayloadValue getValue() {
      return this.value;
   }

   public static Payload.Builder newBuilder() {
      return new Payload.Builder();
   }

   public static final class Builder {
      private PayloadValue value;

      Builder() {
         this.value = null;
      }

      public Payload build() {
         return new Payload(this.value);
      }

      public Payload.Builder setValue(final PayloadValue value) {
         this.value = value;
         return this;
      }
   }
}
