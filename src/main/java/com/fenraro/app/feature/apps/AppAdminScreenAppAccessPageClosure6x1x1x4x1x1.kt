package com.fenraro.app.feature.apps

import com.fenraro.app.core.model.WorkspaceMember

internal class AppAdminScreenAppAccessPageClosure6x1x1x4x1x1(
  private val vm: AppsViewModel,
  private val member: WorkspaceMember,
) : () -> Unit {
  override fun invoke() {
    // Flips this member's allowed state by userId; a second call reverses the first.
    vm.toggleAllowedUser(member.userId)
  }
}
