/*
 * Maps a list index to the key computed for the member at that position.
 */
package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.model.WorkspaceMember
import kotlin.jvm.internal.Lambda

class NewDMMemberKey(
  private val key: (WorkspaceMember) -> Any,
  private val items: List<WorkspaceMember>
) : Lambda<Any>(1),Function1<Int, Any>{
  
  override fun invoke(index: Int): Any {
    // The index must lie within items.
    return key(items[index])
  }
}
