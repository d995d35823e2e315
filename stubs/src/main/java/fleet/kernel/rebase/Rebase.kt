// Stub: replaces fleet.kernel.rebase (no registry serves it). The in-memory store has one
// transactor and always checks unique attributes, so these are markers only.
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.TransactorMiddleware

class LeaderTransactorMiddleware : TransactorMiddleware

object UniquenessEnforcingMiddleware : TransactorMiddleware

@Suppress("UNUSED_PARAMETER")
fun initWorkspaceClock(changeScope: ChangeScope) {
}
