/*
 * Tests TransactionId's two-int kdb+ form, its ordering and sequence checks, and how
 * EngineResponse is built from a response array or a signal. Ids below 2^31 use one int; larger
 * ones use a high part and a low part, each under 2^31.
 */
package com.talsatra.komodo.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.codec.types.Signal;

import org.junit.jupiter.api.Test;

class TransactionIdTest {

  @Test
  void kFormatRoundTripsBelowAndAbove2To31() {
    assertArrayEquals(new int[] {42}, TransactionId.from(42).toKFormat());
    // big is 3 × 2^31 + 5, so its kdb+ form is the high part 3 and the low part 5, and parsing {3,
    // 5} gives back the same long.
    long big = (3L << 31) + 5;
    assertArrayEquals(new int[] {3, 5}, TransactionId.from(big).toKFormat());
    assertEquals(big, TransactionId.fromKFormat(TransactionId.from(big).toKFormat()).getId());
    // {1, 0} is 1 × 2^31, which is Integer.MAX_VALUE + 1.
    assertEquals(Integer.MAX_VALUE + 1L, TransactionId.fromKFormat(new int[] {1, 0}).getId());
    // Arrays of more than two ints are refused with NumberFormatException.
    assertThrows(NumberFormatException.class, () -> TransactionId.fromKFormat(new int[] {1, 2, 3}));
  }

  @Test
  void orderingSequenceAndRange() {
    TransactionId five = TransactionId.from(5);
    TransactionId six = five.nextInSequence();
    assertTrue(six.isAfter(five));
    assertTrue(five.isBefore(six));
    assertTrue(five.isSameOrBefore(TransactionId.from(5)));
    assertTrue(six.isSameOrAfter(five));
    assertFalse(five.isSameOrAfter(six));
    // An id is in sequence when it is exactly one after the given id, or when there is no previous
    // id at all.
    assertTrue(six.isTransactionInSequence(five));
    assertTrue(six.isTransactionInSequence(null));
    // 7 skips 6, so it is not in sequence after 5.
    assertFalse(TransactionId.from(7).isTransactionInSequence(five));
    assertTrue(six.isTransactionInRange(five, TransactionId.from(7)));
    // Both ends of a range are inclusive, so 5 lies in the range 5 to 5.
    assertTrue(five.isTransactionInRange(five, five));
    assertFalse(TransactionId.from(8).isTransactionInRange(five, TransactionId.from(7)));
    assertEquals("6", six.toString());
  }

  @Test
  void engineResponseFromResponseArray() {
    byte[] correlationId = {1, 2, 3};
    // The transaction id {1, 9} decodes to 2^31 + 9, and the 1 at the second position means
    // updated is true.
    Object[] array = {"value", 1, new int[] {1, 9}, 100, 2.5, 1.0, 2.0, 3.0, 4.0, "log", 0, null, correlationId};
    // The size is passed separately and is not taken from the array.
    EngineResponse response = EngineResponse.from(array, 64);
    assertEquals("value", response.getValue());
    assertTrue(response.getUpdated());
    assertEquals((1L << 31) + 9, response.getTransactionId().getId());
    assertEquals(EngineResponse.StatusCode.OK, EngineResponse.StatusCode.valueOf(response.getStatusCode()));
    assertEquals(64, response.getSize());
    // createAPIResponse gives back an array equal to the one parsed.
    assertArrayEquals(array, response.createAPIResponse());
    // A three-element array is too short and is refused.
    assertThrows(IllegalArgumentException.class, () -> EngineResponse.from(new Object[3]));
    // A code with no matching status gives UNKNOWN rather than an exception.
    assertEquals(EngineResponse.StatusCode.UNKNOWN, EngineResponse.StatusCode.valueOf(77));
  }

  @Test
  void signalResponseCarriesTheSignal() {
    // A signal response carries the signal as its value, has status SIGNAL and updated false;
    // "abort" counts as a terminal signal.
    EngineResponse response = EngineResponse.signalResponse(Signal.of("abort"), new byte[] {9});
    assertEquals(Signal.of("abort"), response.getValue());
    assertTrue(((Signal) response.getValue()).isTerminal());
    assertEquals(EngineResponse.StatusCode.SIGNAL.getCode(), response.getStatusCode());
    assertFalse(response.getUpdated());
    // A response built without a transaction id returns null for it.
    assertNull(EngineResponse.builder().setUpdated(false).setCorrelationId(new byte[0]).build().getTransactionId());
  }
}
