/*
 * Row-click callback that makes the same toggleAllowedUser call with the member's userId as the
 * checked-state callback.
 */
package com.fenraro.app.feature.apps

import com.fenraro.app.core.model.WorkspaceMember

internal class ToggleMemberOnRowClick(
  private val vm: AppsViewModel,
  private val member: WorkspaceMember,
) : () -> Unit {
  override fun invoke() {
    vm.toggleAllowedUser(member.userId)
  }
}
