package com.fenraro.app.feature.huddle

// Default content type: none.
object LiveHuddleNoContentType : (Any?) -> Any? {
  /**
   * Every item gets a null content type, so all rows share one type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
