/*
 * Checks how `decodeDeployResult` turns one line of deploy output into connection details. A line
 * with the result prefix and a JSON body in either form (separate RPC and REST addresses, or a
 * single `listenOn`) gives `DaemonConnectionDetails`; any other line gives null.
 */
package com.jetbrains.app.daemon.agent.deploy

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SharedDeployUtilTest {
  /**
   * The two TCP addresses differ only in port, so swapping the RPC and REST fields would fail the
   * equality check.
   */
  private val rpc = """{"type":"tcp","address":"127.0.0.1","port":1}"""
  private val rest = """{"type":"tcp","address":"127.0.0.1","port":2}"""

  @Test
  fun `the result line gives the connection details, also in the legacy form`() {
    assertEquals(
      DaemonConnectionDetails(DaemonListenOn.Tcp("127.0.0.1", 1), DaemonListenOn.Tcp("127.0.0.1", 2), "t"),
      SharedDeployUtil.decodeDeployResult("""~RESULT: {"rpcListenOn":$rpc,"restListenOn":$rest,"authToken":"t"}"""),
    )
    // In the single-address form, that address becomes the RPC one, and both the REST address and
    // the null token stay null.
    assertEquals(
      DaemonConnectionDetails(DaemonListenOn.Uds("/s"), null, null),
      SharedDeployUtil.decodeDeployResult("""~RESULT: {"listenOn":{"type":"uds","path":"/s"},"authToken":null}"""),
    )
  }

  @Test
  fun `other lines, a result without its REST address and one with unknown keys are no result`() {
    // Without the prefix, the JSON alone is not taken as a result.
    assertNull(SharedDeployUtil.decodeDeployResult("""{"rpcListenOn":$rpc,"restListenOn":$rest,"authToken":"t"}"""))
    assertNull(SharedDeployUtil.decodeDeployResult("""~RESULT: {"rpcListenOn":$rpc,"authToken":"t"}"""))
    // An extra `pid` key makes decoding give null, so the decoder does not skip unknown keys.
    assertNull(SharedDeployUtil.decodeDeployResult("""~RESULT: {"rpcListenOn":$rpc,"restListenOn":$rest,"authToken":"t","pid":3}"""))
  }
}
