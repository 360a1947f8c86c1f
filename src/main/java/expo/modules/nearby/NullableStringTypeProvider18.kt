/*
 * Returns the reflected KType for a nullable String on each call.
 */
package expo.modules.nearby

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object NullableStringTypeProvider18 : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
