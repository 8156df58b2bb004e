/*
 * Tests how EngineRequest builds its API array, its redacted copies and its builder checks. The
 * API array is read through KomodoRequestField indices, and the credentials entry is itself an
 * array. The last test reuses one builder, so each assertion there depends on the state left by
 * the one before it.
 */
package com.talsatra.komodo.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.config.EngineName;
import com.talsatra.komodo.util.UUIDUtils;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class EngineRequestTest {

  @Test
  void apiRequestCarriesCredentialsMigrationFlagAndCorrelationId() {
    UUID correlationId = UUID.randomUUID();
    // The timestamp is the kdb+ epoch plus one day plus 1.5 seconds, so the integer field is
    // 86,400 + 1.5 rounded down to 86,401 and the double field is 1 + 1.5/86,400 days.
    EngineRequest request = EngineRequest.builder()
        .setEngineId(EngineId.fromParts(EngineName.ANALYTICS, 3))
        .setInterfaceName("GENERAL")
        .setFunctionName("fn")
        .setUpdateFlag(true)
        .setIsForMigration(true)
        .setCorrelationId(correlationId)
        .setTimestamp(946_684_800_000L + 86_400_000L + 1_500L)
        .setCredentials(new SimpleEngineCredentials("alice"))
        .clientRequest();
    Object[] api = request.createAPIRequest();
    // The boolean update flag is carried as the int 1.
    assertEquals(1, KomodoRequestField.IDX_KOMODO_API_UPDATE.get(api));
    // The engine id is sent as its topology name, while the shard travels in a field of its own.
    assertEquals("process-analytics", KomodoRequestField.IDX_KOMODO_ENGINE_ID.get(api));
    assertEquals(3, KomodoRequestField.IDX_KOMODO_SHARD_ID.get(api));
    assertEquals(86_401, KomodoRequestField.IDX_KOMODO_API_TIMESTAMP_INTEGER.get(api));
    assertEquals(1.0 + 1.5 / 86_400, (double) KomodoRequestField.IDX_KOMODO_API_TIMESTAMP_DOUBLE.get(api), 1e-12);
    // The correlation UUID travels as a byte array that UUIDUtils turns back into the same UUID.
    assertEquals(correlationId, UUIDUtils.byteArrayToUUID((byte[]) KomodoRequestField.IDX_KOMODO_API_CORREL_ID.get(api)));
    Object[] credentials = (Object[]) KomodoRequestField.IDX_KOMODO_API_CREDENTIALS.get(api);
    assertEquals("alice", credentials[0]);
    // Index 6 of the credentials array holds EngineRequest.TRUE for this request, which sets the
    // migration flag.
    assertEquals(EngineRequest.TRUE, credentials[6]);
    assertEquals("alice", request.getIdentity());
  }

  @Test
  void redactionReplacesOnlyTheParams() {
    EngineRequest request = EngineRequest.builder()
        .setEngineTopologyName("portal")
        .setInterfaceName("GENERAL")
        .setFunctionName("fn")
        .setUpdateFlag(false)
        .setParams(new Object[] {"secret"})
        .setCredentials(new SimpleEngineCredentials("bob"))
        .clientRequest();
    // Redaction swaps only the params for a placeholder string; the function name and correlation
    // id are unchanged, and the server-side redacted form behaves the same way.
    EngineRequest redacted = request.getRedactedEngineRequest();
    assertEquals("<params redacted>", redacted.getParams());
    assertEquals(request.getFunctionName(), redacted.getFunctionName());
    assertArrayEquals(request.getCorrelationId(), redacted.getCorrelationId());
    assertEquals("<params redacted>", request.getRedactedServerRequest().getParams());
  }

  @Test
  void clientRequestRequiresEngineShardAndCredentials() {
    // The builder is shared: a topology name without a shard fails, adding a shard still fails for
    // lack of credentials, and adding credentials finally succeeds.
    EngineRequest.Builder builder = EngineRequest.builder().setInterfaceName("GENERAL").setFunctionName("fn").setUpdateFlag(false);
    assertThrows(NullPointerException.class, () -> builder.setEngineTopologyName("process-execution").clientRequest());
    assertThrows(NullPointerException.class, () -> builder.setShard(1).clientRequest());
    assertEquals("bob", builder.setCredentials(new SimpleEngineCredentials("bob")).clientRequest().getIdentity());
    // A server request, unlike a client request, builds without credentials and leaves them null.
    assertNull(EngineRequest.builder().setInterfaceName("GENERAL").setFunctionName("fn").setUpdateFlag(false)
        .serverRequest().getCredentials());
  }
}
