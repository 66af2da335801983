/*
 * Shared function that ignores its argument and gives null for every item.
 */
package com.fenraro.app.feature.sidebar

import kotlin.jvm.internal.Lambda

object NewDMNoContentType:Lambda<Nothing?>(1),Function1<Any?, Nothing?>{
  
  override fun invoke(p1: Any?): Nothing? {
    return null
  }
}
