/*
 * Callback for a checked-state change; it ignores the new checked value and passes only the
 * member's userId to toggleAllowedUser.
 */
package com.fenraro.app.feature.apps

import com.fenraro.app.core.model.WorkspaceMember

internal class ToggleMemberOnCheck(
  private val vm: AppsViewModel,
  private val member: WorkspaceMember,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    vm.toggleAllowedUser(member.userId)
  }
}
